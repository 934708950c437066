/*
 * For each selected note, this action loads the note's stored XML (XMLENVCLI from tgfnfe), writes
 * it to a temporary file and prints report 6 from it. A direct connection is opened and closed for
 * each note's read. The XML is parsed, wrapped as a JasperReports data source over the //infNFe
 * records and passed in a parameter map together with a company-dependent logo path.
 * imprimirRelatorio builds the report inside a JDBC session, converts it to bytes and submits a
 * one-copy print job for the current user. A print failure only logs, but any other failure ends
 * the action with its message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.acoestbm.util.XMLUtil;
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

import java.io.File;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

public class AcaoImprimirCarregamento implements AcaoRotinaJava {

    private SkwServicoCompras skwServicoCompras;

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {

        skwServicoCompras = new SkwServicoCompras( contexto );

        contexto.getUsuarioLogado().toString();
        final StringBuffer mensagem = new StringBuffer();
        // One map is reused for every note; the same keys are overwritten each pass, so each print
        // sees the current note's values.
        Map<String, Object> pk = new HashMap<String, Object>();
        // The variable is reset to null after the inner close so the outer finally does not close
        // it a second time.
        Connection connection = null;
        String msgErro = "";
        int qtde = 1;

        try {

            Registro[] linhas = contexto.getLinhas();

            if (linhas == null || linhas.length == 0) {
                // An empty or absent selection fails before any connection is opened.
                throw new Exception( " Selecione pelo menos uma nota" );
            }

            for (Registro registro : linhas) {

                BigDecimal nuNota = (BigDecimal) registro.getCampo( "NUNOTA" );
                BigDecimal codEmp = (BigDecimal) registro.getCampo( "CODEMP" );
                String stringXml = "";

                try {

                    // A failed read is logged and ends the action through the outer catch.
                    connection = EnviromentUtils.conectarMeldaria();
                    String sql = " Select XMLENVCLI as arquivo ";
                    sql += "\t   From tgfnfe nfe ";
                    sql += "\t   WHERE nunota = " + nuNota;

                    PreparedStatement preparedStatement = connection.prepareStatement( sql );
                    ResultSet resultSet = preparedStatement.executeQuery();
                    Clob arq = null;

                    // If several rows match, the last one wins; if none match, stringXml stays
                    // empty.
                    while (resultSet.next()) {
                        arq = resultSet.getClob( "arquivo" );
                        stringXml = resultSet.getNString( "arquivo" );
                    }

                    resultSet.close();
                    preparedStatement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }

                // The root tag name becomes the prefix of the temporary file name.
                String tagRaiz = XMLUtil.retornaTagRaizXml( stringXml );
                String dirRaiz = File.separator + "home" + File.separator + "mgeweb" + File.separator + "System" + File.separator + "Imagens";
                // createTempFile needs an existing directory, so the folder is created first if it
                // is absent.
                new File( dirRaiz ).mkdirs();

                // Each note gets its own file in the images folder, named from the XML root tag.
                String vArq = File.createTempFile( tagRaiz + "_danfe_", ".xml", new File( dirRaiz ) ).getPath();

                // The file must hold the XML before it is parsed and read as the data source.
                XMLUtil.saveXml( stringXml, dirRaiz, vArq );

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // o XML da nota nunca traz DOCTYPE; bloqueia entidades externas
                dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The parsed document is not kept, so this call only checks that the file is
                // well-formed XML, and malformed XML throws here before any report is built.
                db.parse( vArq );
                // Each infNFe element becomes one report record.
                String recordPath = "//infNFe";
                JRXmlDataSource jrXmlDataSource = new JRXmlDataSource( new File( vArq ), recordPath );

                String arquivoLogomarca = "";

                // Companies 6, 7 and 8 get the first logo and all others the second.
                if (codEmp.intValue() == 6 || codEmp.intValue() == 7 || codEmp.intValue() == 8) {
                    arquivoLogomarca = File.separator + "home" + File.separator + "mgeweb" + File.separator + "System" + File.separator + "Imagens" + File.separator + "filati_logo.png";
                } else {
                    arquivoLogomarca = File.separator + "home" + File.separator + "mgeweb" + File.separator + "System" + File.separator + "Imagens" + File.separator + "tbm_logo.png";
                }

                pk.put( "NUNOTA", nuNota );
                pk.put( "ARQUIVO_LOGO", arquivoLogomarca );
                // REPORT_DATA_SOURCE is the JasperReports parameter through which the report reads
                // the XML records.
                pk.put( "REPORT_DATA_SOURCE", jrXmlDataSource );

                try {

                    qtde++;
                    // The report is looked up by this number in ReportManager.
                    BigDecimal numRelatorioFormatado = new BigDecimal( 6 );

                    imprimirRelatorio( pk, numRelatorioFormatado );

                } catch (Exception e) {
                    // A print failure is logged only, so the loop continues with the next note and
                    // this note's file is still deleted.
                    e.printStackTrace();
                }

                new File( vArq ).delete();
            }

        } catch (Exception e) {

            // The exception message becomes the action's message and the error is raised again
            // through MGEModelException.
            if (msgErro.equals( "" )) {
                mensagem.append( e.getMessage() );
                MGEModelException.throwMe( e );
            } else {
                mensagem.append( msgErro );
            }

        } finally {
            // This closes a connection left open when the inner finally did not reach it.
            if (connection != null) {
                connection.close();
            }
            // Set in finally, so the message is returned on both success and failure.
            contexto.setMensagemRetorno( mensagem.toString() );
        }
    }

    /**
     * Builds the report for the given parameters, sends it to the print manager and returns the
     * print manager's result; the caller ignores the returned value.
     */
    private boolean imprimirRelatorio(Map<String, Object> pk, BigDecimal numRelatorioFormatado) throws MGEModelException {

        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwf.getJdbcWrapper();

        try {

            // The session supplies the connection used to build the report and is always closed in
            // finally.
            jdbc.openSession();
            System.out.println( jdbc.getConnection().toString() );

            Map<String, Object> reportParams = pk;
            Report report = ReportManager.getInstance().getReport( numRelatorioFormatado, dwf );
            JasperPrint jasperPrint = report.buildJasperPrint( reportParams, jdbc.getConnection() );
            // The filled report is converted to bytes, which become the printed document.
            byte[] conteudo = (byte[]) PrintConversionService.getInstance().convert( jasperPrint, byte[].class );

            PrintManager printManager = PrintManager.getInstance();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

            BigDecimal userId = authInfo.getUserID();
            String userName = authInfo.getName();
            String jobDescription = jasperPrint.getName();

            PrintInfo printInfo = new PrintInfo();
            // The job is marked as a Jasper report document, one copy, carrying the current user's
            // id and name and the report name as its description.
            printInfo.setCopies( 1 );
            printInfo.setDocument( conteudo );
            printInfo.setDocTaste( DocTaste.JASPER );
            printInfo.setDocType( DocType.RELATORIO );
            printInfo.setLocalPrinterName( "?" );
            printInfo.setJobDescription( jobDescription );
            printInfo.setUserId( userId );
            printInfo.setUserName( userName );

            System.out.println( printInfo );

            return printManager.print( printInfo );

        } catch (Exception e) {
            e.printStackTrace();
            // Failures are logged and rethrown as MGEModelException; the final return is reached
            // only if that call returns without throwing.
            MGEModelException.throwMe( e );
        } finally {
            jdbc.closeSession();
        }

        return false;
    }
}
