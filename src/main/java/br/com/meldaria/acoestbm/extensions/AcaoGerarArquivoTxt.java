/*
 * Runs report 102 for one selected company row and period, writes a PDF and a TXT export of it to
 * disk, and sends the report bytes to the print manager. doAction requires exactly one selected
 * row, reads CODEMP, DHMOVINI and DHMOVFIM, formats both dates as dd/MM/yyyy strings into the
 * parameter map and calls gerarArquivo with the raw dates as well. gerarArquivo opens a JDBC
 * session, fills the report, exports both files, submits a PrintInfo and closes the session in its
 * finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;

public class AcaoGerarArquivoTxt implements AcaoRotinaJava 
{
	/**
	 * Instance field that is only appended to, so messages from earlier failures remain if the
	 * same instance runs again.
	 */
	private StringBuffer mensagem = new StringBuffer();
	
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		String usuLogado = contexto.getUsuarioLogado().toString();
		Registro[] linhas = null;
		Registro registro = null;
		Map<String, Object> pk = new HashMap<String, Object>();
		BigDecimal codEmp = BigDecimal.ZERO;

		try {
			linhas = contexto.getLinhas(); 

			if( linhas.length == 0 )
			{
				throw new MGEModelException("Selecione uma Empresa");
			}

			if( linhas.length > 1 )
			{
				throw new MGEModelException("Selecione apenas uma Empresa");
			}

			registro = linhas[0];

			codEmp = (BigDecimal)registro.getCampo("CODEMP");
			Date dhIni = (Date) registro.getCampo("DHMOVINI");
			Date dhFim = (Date) registro.getCampo("DHMOVFIM");
	        // The report receives day/month/year strings, such as "07/03/" followed by the year
	        // for 7 March, while gerarArquivo gets the Date objects for the file name.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	        String dataIni = sdf.format(dhIni);
	        String dataFim = sdf.format(dhFim);

			pk.put("CODEMP", codEmp);
			pk.put("DHMOVINI", dataIni);
			pk.put("DHMOVFIM", dataFim);
			// The boolean from gerarArquivo is ignored; failures reach the user only as
			// exceptions.
			gerarArquivo(pk, codEmp, dhIni, dhFim);
			
		}
		catch(Exception e) {
			mensagem.append( e.getMessage() );

            // The message is recorded before the exception is handed to MGEModelException.throwMe,
            // and the finally block publishes it.
            MGEModelException.throwMe(e);

		}
		finally
		{
			contexto.setMensagemRetorno(mensagem.toString());
		}
       
	}
	
	private boolean gerarArquivo(Map<String, Object> pk, BigDecimal codEmp, Date dhIni, Date dhFim) throws MGEModelException {
    	EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
    	JdbcWrapper jdbc = dwf.getJdbcWrapper();
    	byte[] conteudoTxt = null;
    	InputStream in = null;
        try {
    		BigDecimal numRelatorioFormatado = new BigDecimal(102);
            jdbc.openSession();
            // The map from doAction is used as-is, so the report parameters are exactly CODEMP,
            // DHMOVINI and DHMOVFIM.
            Map<String, Object> reportParams = pk;
            Report report = ReportManager.getInstance().getReport(numRelatorioFormatado, dwf);
            JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
            // These converted bytes feed only the PrintInfo below; the files are written from
            // jasperPrint directly.
            byte[] conteudo = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
            PrintManager printManager = PrintManager.getInstance();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            BigDecimal userId = authInfo.getUserID();
            String userName = authInfo.getName();
            String jobDescription = jasperPrint.getName();

            // The whole system-properties map is turned into one string, so the Linux check below
            // matches "Linux" anywhere in any property.
            String nomeServidor = System.getProperties().toString();
            
            String arqSaida = null;
            String arqSaidaTxt = null;
            // The pattern holds year, month and day of month. For company 1 and a start on 7 March,
            // the TXT ends in "_1_<year>_03_07.txt".
            SimpleDateFormat sdf = new SimpleDateFormat("_yyyy_MM_dd");
	        String dataIni = sdf.format(dhIni);

            // On Linux a report named R goes to /home/mgeweb/R.pdf; otherwise it goes to R.pdf at
            // the file-system root, and the TXT follows the same rule.
            if( nomeServidor.contains("Linux") == true )
            {
                arqSaida = File.separator+"home"+File.separator+"mgeweb"+File.separator +jasperPrint.getName()+".pdf";  
                arqSaidaTxt = File.separator+"home"+File.separator+"mgeweb"+File.separator +jasperPrint.getName()+"_"+codEmp+dataIni+".txt";  
            }
            else
            {
                arqSaida = File.separator +jasperPrint.getName()+".pdf";
                arqSaidaTxt = File.separator +jasperPrint.getName()+"_"+codEmp+dataIni+".txt";  
            }

            //gerar o PDF
            JRPdfExporter exporter = new JRPdfExporter();
            ByteArrayOutputStream ret = new ByteArrayOutputStream();
            // Opening and closing the stream creates or truncates the PDF file before the exporter
            // writes it.
            OutputStream output = new FileOutputStream(arqSaida);
            output.close();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, arqSaida);
			exporter.exportReport();

            //gerar TXT
			JRTextExporter textExporter = new JRTextExporter();
			textExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			textExporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, arqSaidaTxt);	
	        // Each 10-by-10 pixel cell of the page becomes one text character, so a 600-pixel-wide
	        // page gives 60 columns.
	        textExporter.setParameter(JRTextExporterParameter.CHARACTER_WIDTH, new Float(10.0F));
	        textExporter.setParameter(JRTextExporterParameter.CHARACTER_HEIGHT, new Float(10.0F));
			textExporter.exportReport();
			
			
			JRXlsExporter xlsExporter = new JRXlsExporter();

            // One copy goes to the printer named PDFCreator, tagged with the current user's id and
            // name.
            PrintInfo printInfo = new PrintInfo();
            printInfo.setCopies(1);
            printInfo.setDocument(conteudo);
            printInfo.setDocTaste(DocTaste.JASPER);
            printInfo.setDocType(DocType.RELATORIO);
            printInfo.setLocalPrinterName("PDFCreator");
            printInfo.setJobDescription(jobDescription);
            printInfo.setUserId(userId);
            printInfo.setUserName(userName);
            // The print result becomes the method's return value.
            return printManager.print(printInfo);
        } catch(Exception e) {
        	e.printStackTrace();
        	MGEModelException.throwMe(e);
        	// This line is reached only if throwMe returns normally.
        	return false;
        }finally 
        {
            // The session is closed on both success and failure.
            jdbc.closeSession();
        }
        
    }
    
}
