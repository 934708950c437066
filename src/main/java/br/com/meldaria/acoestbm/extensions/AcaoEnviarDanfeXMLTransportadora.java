/*
 * Collects invoice XML and DANFE PDF files for the carrier of each selected load-order row, then
 * e-mails them to that carrier. doAction reads the load order and carrier partner from each row
 * and looks up the carrier's NF-e addresses. It then writes the stored XML of every note in the
 * load order, and of the notes linked to them through TGFVAR, into the report folder and renders
 * one PDF per XML through gerarDanfe or gerarDanfeRemessa. Those two methods use retornaTagRaizXml
 * and saveXml before handing the file to ReportHelperNfe. The shared files list is flushed by
 * sendMail at the start of the next row and once more after the loop.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.services.MailJavaSender;
import br.com.meldaria.acoestbm.util.ReportHelperNfe;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.w3c.dom.Document;

public class AcaoEnviarDanfeXMLTransportadora implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// Files are collected per selected row and sent to that row's carrier before the next row
		// starts. The last row's files are sent after the loop, using what that row left in
		// emailTransp and nomeTransp.
		String user = contexto.getUsuarioLogado().toString();
		StringBuffer tipoErroGeracaoEmail = new StringBuffer();

		// The loops nest: queryXML and queryPDF run while queryNota is still being read with
		// next(), and the remessa queries do the same. Each select therefore gets its own executor
		// rather than reusing one across levels.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryNotaRem = contexto.getQuery();
		QueryExecutor queryTransp = contexto.getQuery();
		QueryExecutor queryXML = contexto.getQuery();
		QueryExecutor queryXMLRem = contexto.getQuery();
		QueryExecutor queryPDF = contexto.getQuery();
		QueryExecutor queryPDFRem = contexto.getQuery();

		String ordemCarga = "";
		String codParcTransp = "";
		// Holds the addresses split from EMAILNFE. The value survives into the next iteration,
		// where the flush at the top of the loop still needs the previous carrier's addresses.
		String emailTransp[] = null;
		String nomeTransp = "";

		List<String> files = new ArrayList<String>();

		try {

			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				// This runs before the carrier lookup below, so the files gathered for the
				// previous row go to that row's carrier. emailTransp and nomeTransp are
				// overwritten only after this send.
				if (!files.isEmpty()) {
					sendMail(files, emailTransp, nomeTransp);
					files = new ArrayList<String>();
				}
				// A missing field stays null; any other value is turned into text with toString,
				// and both cases are then tested together below.
				ordemCarga = registro.getCampo("ORDEMCARGA") == null ? null : registro.getCampo("ORDEMCARGA").toString();
				codParcTransp = registro.getCampo("CODPARCTRANSP") == null ? null : registro.getCampo("CODPARCTRANSP").toString();

				// break leaves the whole row loop, not just this row, so rows after a bad one are
				// not processed.
				if (ordemCarga == null || ordemCarga.equals("")) {
					contexto.mostraErro("Ordem de carga não informada.");
				break;
				}

				if (codParcTransp == null || codParcTransp.equals("")) {
					contexto.mostraErro("Ordem de carga sem transportadora vinculada.");
					break;
				}
				
				String sqlTransp = " SELECT P.EMAILNFE, P.NOMEPARC FROM TGFPAR P WHERE P.CODPARC = {CODPARCTRANSP} ";

				queryTransp.setParam("CODPARCTRANSP", codParcTransp);
				queryTransp.nativeSelect(sqlTransp);

				// Only the first partner row is read. A null EMAILNFE stops the loop, while a
				// missing partner row only shows the error and processing of the row continues.
				if (queryTransp.next()) {
					String emailNfe = queryTransp.getString("EMAILNFE");
					if (emailNfe == null) {
						contexto.mostraErro("Transportadora sem e-mail cadastrado.");
						break;
					}
					emailTransp = emailNfe.split(";");
					nomeTransp = queryTransp.getString("NOMEPARC");

				} else {
					contexto.mostraErro("Transportadora sem e-mail cadastrado.");
				}

				// Every header carrying this load order is processed, and each NUNOTA found drives
				// one XML lookup.
				String sqlNota = " SELECT C.NUNOTA FROM TGFCAB C WHERE C.ORDEMCARGA = {ORDEMCARGA} ";

				queryNota.setParam("ORDEMCARGA", ordemCarga);
				queryNota.nativeSelect(sqlNota);
				
				while (queryNota.next()) {
					
					BigDecimal nuNota = queryNota.getBigDecimal("NUNOTA");
					
					String sqlXML = " SELECT NFE.XMLENVCLI AS ARQUIVO " + " FROM TGFNFE NFE" + 
					" WHERE NFE.NUNOTA = {NUNOTA} ";
					queryXML.setParam("NUNOTA", nuNota);
					queryXML.nativeSelect(sqlXML);
					
					while (queryXML.next()) {
						String arq = queryXML.getString("ARQUIVO");
						
						// The XML text is encoded as UTF-8.
						InputStream inputStream = new ByteArrayInputStream(arq.getBytes("UTF-8"));

						// Recebendo array de bytes do arquivo XML
						byte[] bytes = fileToByte(inputStream);
						if (bytes == null) {
							System.out.println("Erro ao gerar arquivo XML");
							contexto.mostraErro(
									"Erro ao gerar arquivo XML. Arquivo não encontrado.");
							break;
						}

						// Escrevendo arquivo XML
						File fileXML = new File(
								"/home/mgeweb/meldariaW_gerenciador_de_pacotes/bin/report/" + nuNota + ".xml");
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileXML));
						try {
							bos.write(bytes);
						} finally {
							bos.close();
						}

						// The XML path enters the attachment list before its PDF, so the two files
						// of a note sit next to each other in the e-mail.
						files.add(fileXML.toString());

						System.out.println("Arquivo XML gerado com sucesso.");
						
						String sqlPDF = "SELECT C.CODEMP FROM TGFCAB C WHERE C.NUNOTA = {NUNOTA} ";
						
						queryPDF.setParam("NUNOTA", nuNota);
						queryPDF.nativeSelect(sqlPDF);
						
						// One PDF is rendered from the same XML text arq for each CODEMP row
						// returned for the note.
						while (queryPDF.next()) {
							int codEmp = queryPDF.getInt("CODEMP");
							String filePDF = gerarDanfe(arq, codEmp, nuNota);
							files.add(filePDF);
						} 
							
					}
							
					}
					
				
				// Finds the linked notes: the innermost select takes the notes of the load order,
				// TGFVAR rows whose NUNOTAORIG is one of them give the linked NUNOTA values, and
				// TGFCAB confirms those exist. These files get a _Remessa suffix so they never
				// share a name with a main note's files.
				String sqlNotaRem = " SELECT CR1.NUNOTA AS NUNOTAREM " + 
									"             FROM TGFCAB CR1 " + 
									"               WHERE CR1.NUNOTA IN " + 
									"            (SELECT V.NUNOTA " + 
									"               FROM TGFVAR V " + 
									"               WHERE V.NUNOTAORIG IN " + 
									"            (SELECT CR.NUNOTA FROM TGFCAB CR WHERE CR.ORDEMCARGA = {ORDEMCARGA})) ";
				
				queryNotaRem.setParam("ORDEMCARGA", ordemCarga);
				queryNotaRem.nativeSelect(sqlNotaRem);
				
				while (queryNotaRem.next()) {
					BigDecimal nuNotaRem = queryNotaRem.getBigDecimal("NUNOTAREM");
					String sqlXMLRem = " SELECT NFE.XMLENVCLI AS ARQUIVOREM " + " FROM TGFNFE NFE" + 
									" WHERE NFE.NUNOTA = {NUNOTA} ";
					queryXMLRem.setParam("NUNOTA", nuNotaRem);
					queryXMLRem.nativeSelect(sqlXMLRem);
					
					while (queryXMLRem.next()) {
						String arqRem = queryXMLRem.getString("ARQUIVOREM");
						
						InputStream inputStreamRem = new ByteArrayInputStream(arqRem.getBytes("UTF-8"));

						// Recebendo array de bytes do arquivo XML
						byte[] bytesRem = fileToByte(inputStreamRem);
						if (bytesRem == null) {
							System.out.println("Erro ao gerar arquivo XML de Remessa");
							contexto.mostraErro(
									"Erro ao gerar arquivo XML de Remessa. Arquivo não encontrado.");
							break;
						}

						// Escrevendo arquivo XML
						File fileXMLRem = new File("/home/mgeweb/meldariaW_gerenciador_de_pacotes/bin/report/"
								+ nuNotaRem + "_Remessa.xml");
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileXMLRem));
						try {
							bos.write(bytesRem);
						} finally {
							bos.close();
						}

						files.add(fileXMLRem.toString());

						System.out.println("Arquivo XML de Remessa gerado com sucesso.");
						
						String sqlPDFRem = "SELECT C.CODEMP FROM TGFCAB C WHERE C.NUNOTA = {NUNOTA} ";
						
						queryPDFRem.setParam("NUNOTA", nuNotaRem);
						queryPDFRem.nativeSelect(sqlPDFRem);
						
						while (queryPDFRem.next()) {
							int codEmpRem = queryPDFRem.getInt("CODEMP");
							String filePDFRem = gerarDanfeRemessa(arqRem, codEmpRem, nuNotaRem);
							files.add(filePDFRem);
						}
					}
					
				}
			
			}

			// Sends the last row's files, because the flush at the top of the loop only runs when
			// a further row follows.
			sendMail(files, emailTransp, nomeTransp);

			contexto.setMensagemRetorno("E-mail enviado com sucesso!");

		} catch (Exception e) {
			e.printStackTrace();
			contexto.mostraErro("Error: " + e.getMessage());
		} finally {
			queryNota.close();
			queryXML.close();
			queryTransp.close();
			queryNotaRem.close();
			queryXMLRem.close();
			queryPDF.close();
			queryPDFRem.close();
		}

	}

	/**
	 * Copies the stream into memory in chunks of up to 8192 bytes until read returns -1. An empty
	 * stream yields a zero-length array, and the stream itself is left open.
	 */
	public static byte[] fileToByte(InputStream inputStream) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead = 0;
		while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}

		return baos.toByteArray();
	}

	/**
	 * Sends one message with every path in fileName attached. The subject carries today's date in
	 * dd/MM/yyyy form. Each address becomes a map key pointing to the same carrier name, so a
	 * repeated address collapses into one entry. Encoding and messaging errors are rethrown as
	 * MGEModelException with the cause's message.
	 */
	public void sendMail(List<String> fileName, String[] emailTransp, String nomeTransp)
			throws MGEModelException {

		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		String data = formato.format(new Date());

		MailJava mj = new MailJava();
		mj.setSubjectMail("Danfe's e XML's - Aurora Tecidos - " + data);
		mj.setBodyMail("Segue anexo Danfe's e XML's da empresa Aurora Tecidos.");

		Map<String, String> map = new HashMap<String, String>();

		for (String email : emailTransp) {
			map.put(email, nomeTransp);
		}

		mj.setToMailsUsers(map);
		mj.setFileMails(fileName);

		try {
			new MailJavaSender().senderMail(mj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail: " + e.getMessage());
		} catch (MessagingException e) {
			e.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail: " + e.getMessage());
		}
	}

	/**
	 * Parses the XML text as UTF-8 with DOCTYPE declarations rejected and returns the document
	 * element's name, e.g. "<root><a/></root>" gives "root". Any parse failure is rethrown as a
	 * plain Exception carrying the original toString.
	 */
	public static String retornaTagRaizXml(String xml) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			String ret = document.getDocumentElement().getNodeName().toString();
			return ret;
		} catch (Exception e) {
			throw new Exception(e.toString());
		}
	}

	// salva o arquivo xml
	public static void saveXml(String arqXml, String vDir, String vArq) throws Exception {
		String nomeServidor = "";
		// Creates vDir, with any missing parents, when it is not null, and then writes arqXml to
		// vArq as UTF-8, replacing an existing file. When vDir is null, the parent folder of vArq
		// has to exist already.
		try {
			// cria diretorio se nao existir
			if (vDir != null) {
				File diretorio = new File(vDir);
				if (!diretorio.exists()) {
					diretorio.mkdirs();
				}
			}
			// Fim cria diretorio se nao existir

			// cria arquivo xml
			Writer file = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(vArq), "UTF-8"));
			try {
				file.write(arqXml);
			} finally {
				file.close();
			}
			// Fim cria arquivo xml
		} catch (Exception e) {
			throw new Exception(e.toString());
		}
	}
	
	
	/**
	 * Derives the paths from the XML's root tag. For example, tag "root" and note 100 give folder
	 * report/root, XML report/root/root_100.xml and PDF report/root/root_100.pdf. The method saves
	 * the XML there, builds the report data from that saved file and returns the path
	 * ReportHelperNfe reports for the rendered danfe_retrato PDF.
	 */
	public static String gerarDanfe(String arq, int codEmp, BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			
			jdbc.openSession();
			
			String vDir;
			String vArq;
			String vArqPdf;
			String dirRaiz = "/home/mgeweb/meldariaW_gerenciador_de_pacotes/bin/report";

			// Dados iniciais
			String tagRaiz = retornaTagRaizXml(arq);
			vDir = dirRaiz + File.separator + tagRaiz;
			File diretorio = new File(vDir);
			vArq = vDir + File.separator + tagRaiz + "_" + nuNota + ".xml";
			vArqPdf = vDir + File.separator + tagRaiz + "_" + nuNota + ".pdf";
						

			// Salva o xml na pasta
			saveXml(arq, vDir, vArq);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(vArq);
			// Every infNFe element at any depth of the saved XML becomes one record of the report
			// data source.
			String recordPath = "//infNFe";

			// Create a JRDataSource to pass to a report to fill the data
			JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(new File(vArq), recordPath);
			Map<String, Object> params = new HashMap<String, Object>();

			// Passando parametros para o relatorio
			params.put("JDBC_CONNECTION", jdbc.getConnection());

			// Passando arquivo xml
			params.put("REPORT_DATA_SOURCE", jrXmlDataSource);
			// The pt_BR locale makes the report format numbers and dates in Brazilian form, while
			// NUNOTA, BaseRel and ARQUIVO_LOGO give it the note number, the report root and the
			// logo path.
			params.put("REPORT_LOCALE", new Locale("pt", "BR"));
			params.put("NUNOTA", nuNota);
			params.put("BaseRel", dirRaiz);
			params.put("ARQUIVO_LOGO", dirRaiz + "/midia/tbm_logo.png");
			String reportFileName = "danfe_retrato";

			// Gerando o PDF
			String filePDF = ReportHelperNfe.generateReportNfe(reportFileName, null, params, jrXmlDataSource, vArqPdf,
					nuNota.longValue());

			return filePDF;
		} catch (Exception e) {
			throw new Exception(e.toString());
		} finally {
			jdbc.closeSession();
		}
	}
	
	
	
	/**
	 * Works like gerarDanfe, except the XML and PDF names carry a _Remessa suffix, e.g.
	 * root_100_Remessa.xml and root_100_Remessa.pdf.
	 */
	public static String gerarDanfeRemessa(String arq, int codEmp, BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			
			jdbc.openSession();
			
			String vDir;
			String vArq;
			String vArqPdf;
			String dirRaiz = "/home/mgeweb/meldariaW_gerenciador_de_pacotes/bin/report";

			// Dados iniciais
			String tagRaiz = retornaTagRaizXml(arq);
			vDir = dirRaiz + File.separator + tagRaiz;
			File diretorio = new File(vDir);
			vArq = vDir + File.separator + tagRaiz + "_" + nuNota + "_Remessa.xml";
			vArqPdf = vDir + File.separator + tagRaiz + "_" + nuNota + "_Remessa.pdf";
						

			// Salva o xml na pasta
			saveXml(arq, vDir, vArq);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(vArq);
			String recordPath = "//infNFe";

			// Create a JRDataSource to pass to a report to fill the data
			JRXmlDataSource jrXmlDataSource = new JRXmlDataSource(new File(vArq), recordPath);
			Map<String, Object> params = new HashMap<String, Object>();

			// Passando parametros para o relatorio
			params.put("JDBC_CONNECTION", jdbc.getConnection());

			// Passando arquivo xml
			params.put("REPORT_DATA_SOURCE", jrXmlDataSource);
			params.put("REPORT_LOCALE", new Locale("pt", "BR"));
			params.put("NUNOTA", nuNota);
			params.put("BaseRel", dirRaiz);
			params.put("ARQUIVO_LOGO", dirRaiz + "/midia/tbm_logo.png");
			String reportFileName = "danfe_retrato";

			// Gerando o PDF
			String filePDF = ReportHelperNfe.generateReportNfe(reportFileName, null, params, jrXmlDataSource, vArqPdf,
					nuNota.longValue());

			return filePDF;
		} catch (Exception e) {
			throw new Exception(e.toString());
		} finally {
			jdbc.closeSession();
		}
	}
}
