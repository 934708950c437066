/*
 * For each selected row, reads its CODPROD, runs a native stock query grouped by product and fills
 * RelatorioEstoqueRepresentante beans into a list. After every row is read, it opens a JDBC
 * session, builds report 126 from that list as a bean data source, converts it to bytes and sends
 * it to PrintManager under the current user's id and name. Any exception message goes into
 * mensagem, and the outer finally always sets it as the action's return message. The private
 * helper builds the same report number from a parameter map alone and returns what
 * PrintManager.print reports.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.RelatorioEstoqueRepresentante;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Imprime o relatório referente à consulta de estoque do representante.
 */
public class AcaoImprimirEstoqueRepresentante implements AcaoRotinaJava
{

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		@SuppressWarnings("unused")
		String codUsu = contexto.getUsuarioLogado().toString();
		
		// Text is appended only in the catch blocks, so a successful print leaves the return
		// message empty.
		StringBuffer mensagem = new StringBuffer();
		// Nothing is ever put in pk, and it is passed as the report parameter map, so report 126
		// receives no parameters here.
		Map<String, Object> pk = new HashMap<String, Object>();
		
		@SuppressWarnings("unused")
		Boolean imprimirSucesso = false;
		List<RelatorioEstoqueRepresentante> list = new ArrayList<RelatorioEstoqueRepresentante>();
		
		try
		{
			Registro[] linhas = contexto.getLinhas();
			
			// An empty selection stops before any query runs or any session opens.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Linha ou Mais");
			}
			
			for (Registro linha : linhas)
			{
				try 
				{
					// Dados principais
					BigDecimal codProd = (BigDecimal) linha.getCampo("CODPROD");
					RelatorioEstoqueRepresentante relEstRep = new RelatorioEstoqueRepresentante();
					// A new executor is taken for each selected line and closed in the inner
					// finally, so one product's query never leaks into the next.
					QueryExecutor queryEstoque = contexto.getQuery();
					
					String sqlEstoque = " SELECT t.codprod, ";	
					sqlEstoque += "              t.descrprod, ";
					// Negative totals are shown as 0, but FGCOLOR and COR_PADRAO test the
					// unclamped values: qtd_estoque -5, qtd_disponivel -2 and em_processo 3 print
					// 0 and 0 with COR_PADRAO 2 and '#FFCC00'; with em_processo 0 they give
					// COR_PADRAO 1; any positive stock gives 0 and an empty colour.
					sqlEstoque += "              (CASE WHEN t.qtd_estoque < 0 THEN 0 ELSE t.qtd_estoque END) qtd_estoque, ";
					sqlEstoque += "              (CASE WHEN t.qtd_disponivel < 0 THEN 0 ELSE t.qtd_disponivel END) qtd_disponivel, ";
					sqlEstoque += "              (CASE WHEN t.qtd_disponivel <= 0 AND t.qtd_estoque <= 0 AND t.em_processo > 0 THEN '#FFCC00' WHEN t.qtd_disponivel <= 0 AND t.qtd_estoque <= 0 AND t.em_processo <= 0 THEN '#0000FF' ELSE '' END) FGCOLOR, ";
					sqlEstoque += "              (CASE WHEN t.qtd_disponivel <= 0 AND t.qtd_estoque <= 0 AND t.em_processo > 0 THEN 2 WHEN t.qtd_disponivel <= 0 AND t.qtd_estoque <= 0 AND t.em_processo <= 0 THEN 1 ELSE 0 END) COR_PADRAO ";
					sqlEstoque += "       FROM (SELECT edt.codprod, ";			
					sqlEstoque += "                    edt.ad_descr_comercial as descrprod, ";			
					// Sums are divided by 1000 and rounded to two places: estoque_disponivel 5000,
					// em_processo_mes_atual 2000 and pedidos_abertos 1000 give qtd_estoque 4.00
					// and qtd_disponivel 6.00.
					sqlEstoque += "                    ROUND((NVL(SUM(edt.estoque_disponivel - edt.pedidos_abertos),0)/1000),2) qtd_estoque, ";			
					sqlEstoque += "                    ROUND((NVL(SUM(edt.estoque_disponivel + edt.em_processo_mes_atual - edt.pedidos_abertos),0)/1000),2) qtd_disponivel, ";			
					sqlEstoque += "                    ROUND((NVL(SUM(edt.em_processo_mes_atual), 0)/1000),2) em_processo ";			
					sqlEstoque += "            FROM vw_estoque_disponivel_tbm edt ";				
					// The {CODPROD} placeholder is filled by setParam below; a product absent from
					// the view yields no grouped row, so it adds nothing to the list.
					sqlEstoque += "            WHERE edt.codprod = {CODPROD} ";
					sqlEstoque += "            GROUP BY edt.codprod, edt.ad_descr_comercial) t ";
					sqlEstoque += "      ORDER BY descrprod ";			
							
					// Efetuando a query
					try {
					queryEstoque.setParam("CODPROD", codProd);
					queryEstoque.nativeSelect(sqlEstoque);
	
					Double totalEstoque = 0.0;
					Double totalDisponivel = 0.0;
					while (queryEstoque.next()) 
					{							
						String descProd = queryEstoque.getString("DESCRPROD");
						BigDecimal qtdeEstoque = queryEstoque.getBigDecimal("QTD_ESTOQUE");
						BigDecimal qtdeDisponivel = queryEstoque.getBigDecimal("QTD_DISPONIVEL");
						Integer corPadrao = queryEstoque.getInt("COR_PADRAO");
									
						totalEstoque = qtdeEstoque.doubleValue();
						totalDisponivel = qtdeDisponivel.doubleValue();
						
						// Adicionando (setando) dados da consulta ao array list 'list'
						relEstRep.setCodProd(codProd);
						relEstRep.setDescProd(descProd);
						relEstRep.setQtdeEstoque(qtdeEstoque);
						relEstRep.setQtdeDisponivel(qtdeDisponivel);
						relEstRep.setCorPadrao(corPadrao);
						list.add(relEstRep);
					}
			
					} finally {
						queryEstoque.close();
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					// Rewraps any failure as a plain Exception carrying only the message, so the
					// outer catch sees the text but not the original type.
					throw new Exception(e.getMessage());
			
				}
			}

			// The session is opened only after all rows are collected, and the inner finally
			// closes it whether building or printing fails.
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = dwf.getJdbcWrapper();
			
			BigDecimal numRelatorioFormatado = BigDecimal.ZERO;
			
			try {
				jdbc.openSession();
				
				numRelatorioFormatado = new BigDecimal(126);
				
				Map<String, Object> reportParams = pk;
				Report report = ReportManager.getInstance().getReport(numRelatorioFormatado, dwf);
				
				// JRBeanCollectionDataSource reads report fields through the beans' getters, so
				// the report's field names must match RelatorioEstoqueRepresentante properties;
				// the connection is still passed for anything the report queries itself.
				JRDataSource jrXmlDataSource = new JRBeanCollectionDataSource(list);
				JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jrXmlDataSource, jdbc.getConnection());
				byte[] conteudo = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
				
				PrintManager printManager = PrintManager.getInstance();
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
	
				BigDecimal userId = authInfo.getUserID();
				String userName = authInfo.getName();
				String jobDescription = jasperPrint.getName();
				PrintInfo printInfo = new PrintInfo();
				printInfo.setCopies(1);
				printInfo.setDocument(conteudo);
				printInfo.setDocTaste(DocTaste.JASPER);
				printInfo.setDocType(DocType.RELATORIO);
				printInfo.setLocalPrinterName("?");
				printInfo.setJobDescription(jobDescription);
				printInfo.setUserId(userId);
				printInfo.setUserName(userName);

				System.out.println(printInfo);
				printManager.print(printInfo);
			} catch (Exception e) {
				mensagem.append(e.getMessage());
				e.printStackTrace();
				MGEModelException.throwMe(e);
				return;
			} finally {
				jdbc.closeSession();
			}
		} catch (Exception e) {
			mensagem.append(e.getMessage());
			MGEModelException.throwMe(e);
			return;
		} finally {
			// Runs even when the exception propagates, so the caller receives the error text as
			// the return message.
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}

	
	/**
	 * Gera o relatório 126 com os parâmetros informados e o envia para impressão.
	 * 
	 * @param pk parâmetros do relatório
	 * @return resultado da impressão
	 * @throws MGEModelException
	 */
	@SuppressWarnings("unused")
	private boolean imprimirRelatorio(Map<String, Object> pk) throws MGEModelException {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		
		BigDecimal numRelatorioFormatado = BigDecimal.ZERO;
				
		try {
			jdbc.openSession();
			
			numRelatorioFormatado = new BigDecimal(126);
			Map<String, Object> reportParams = pk;
			Report report = ReportManager.getInstance().getReport(numRelatorioFormatado, dwf);
			
			// Unlike doAction, no bean data source is given, so the report's rows come only from
			// its own queries over the session connection.
			JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());
			byte[] conteudo = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			
			PrintManager printManager = PrintManager.getInstance();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			BigDecimal userId = authInfo.getUserID();
			String userName = authInfo.getName();
			String jobDescription = jasperPrint.getName();
			PrintInfo printInfo = new PrintInfo();
			printInfo.setCopies(1);
			printInfo.setDocument(conteudo);
			printInfo.setDocTaste(DocTaste.JASPER);
			printInfo.setDocType(DocType.RELATORIO);
			printInfo.setLocalPrinterName("?");
			printInfo.setJobDescription(jobDescription);
			printInfo.setUserId(userId);
			printInfo.setUserName(userName);

			System.out.println(printInfo);
			boolean b = printManager.print(printInfo);
			return b;
		
		} catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
			return false;
		} finally {
			jdbc.closeSession();
		}
	}
}
