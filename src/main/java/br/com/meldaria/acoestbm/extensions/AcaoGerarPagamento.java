/*
 * Builds commission notes from the commission summary view for a company, a date range and an
 * optional seller. Commission is summed per seller and partner. For each group it reads the latest
 * change time of the fixed operation type and negotiation type, then creates a note header through
 * the purchases service. It adds one item of quantity 1 priced at the summed commission. Finally
 * it writes the note number, the value and the reference date back into AD_APUCOM for that seller,
 * companies and period. Company 1 stands for companies 1,2,3 and company 9 for 4,9 in both the
 * summary and the update.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class AcaoGerarPagamento implements AcaoRotinaJava {

	/**
	 * Reassigned with a new instance for each summary group.
	 */
	private SkwServicoCompras skwServicoCompras;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		QueryExecutor queryResumoComissao = contexto.getQuery();
		QueryExecutor queryTop = contexto.getQuery();
		QueryExecutor queryUp = contexto.getQuery();
		QueryExecutor queryTipNeg = contexto.getQuery();
		StringBuffer mensagem = new StringBuffer();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Normalizes the parameter text, so " 01 " becomes "1" and matches the company checks
		// below; non-numeric text throws NumberFormatException.
		String codEmpParam = valorNumerico(contexto.getParam("CODEMP").toString());
		Timestamp dataIni = (Timestamp) contexto.getParam("DTINI");
		long dtIni = dataIni.getTime();
		Timestamp dataFim = (Timestamp) contexto.getParam("DTFIN");
		long dtFim = dataFim.getTime();

		// A null CODVEND leaves out the seller filter, so every seller in the period is summed.
		String codVend = contexto.getParam("CODVEND") == null ? null : valorNumerico(contexto.getParam("CODVEND").toString());
		String top = "207";
		String nat = "40101012";
		String codCen = "10402";
		String tipNeg = "378";		
		String dhTop = null;
		String dhTipNeg = null; 
		String codProd = "13757";
		BigDecimal peso = null;
		BigDecimal pesoL = null;
		String tipMov = "O";
		int qtdNeg = 1;

		try {

			// "1 = 1" lets every later filter start with AND.
			String sqlResumoComissao = "SELECT CODPARC, SUM(VLR_COM_VEN) VLR_COM_VEN, CODVEND " + " FROM VW_COM_APU_TBM C " + "WHERE 1 = 1";

			if (codEmpParam.equals("1")) {
				sqlResumoComissao += "   AND CODEMP IN (1,2,3)";
			} else if (codEmpParam.equals("9")) {
				sqlResumoComissao += "   AND CODEMP IN (4,9)";
			} else {
				sqlResumoComissao += "   AND CODEMP IN (" + codEmpParam + ")";
			}

			// Both bounds are formatted as dd/MM/yyyy text and compared with the truncated
			// settlement date.
			sqlResumoComissao += "   AND TRUNC(DATALIQUI) BETWEEN '" + sdf.format(dtIni) + "' AND '" + sdf.format(dtFim) + "'";
			
			if (codVend != null) {
				sqlResumoComissao += "   AND CODVEND = " + codVend;
			}

			sqlResumoComissao += " GROUP BY CODVEND, CODPARC";

			queryResumoComissao.nativeSelect(sqlResumoComissao);			
          
			while (queryResumoComissao.next()) {

				String codParc = queryResumoComissao.getString("CODPARC");
				BigDecimal vlrCom = queryResumoComissao.getBigDecimal("VLR_COM_VEN");
				// codVend is overwritten with the group's seller, so the UPDATE below targets that
				// seller even when no seller parameter was given.
				codVend = queryResumoComissao.getString("CODVEND");
			
				// MAX returns a single row, so dhTop holds that row's formatted timestamp, or null
				// when no type matches.
				String sqlTop = "SELECT TO_CHAR(MAX(T.DHALTER), 'DD/MM/RRRR HH24:MI:SS') DHALTER FROM TGFTOP T WHERE T.CODTIPOPER = " + top;

				queryTop.nativeSelect(sqlTop);

				while (queryTop.next()) {
					dhTop = queryTop.getString("DHALTER");
				}

				String sqlTipNeg = "SELECT TO_CHAR(MAX(DHALTER), 'DD/MM/RRRR HH24:MI:SS') AS DHALTER FROM TGFTPV WHERE CODTIPVENDA = " + tipNeg;

				queryTipNeg.nativeSelect(sqlTipNeg);

				while (queryTipNeg.next()) {
					dhTipNeg = queryTipNeg.getString("DHALTER");
				}
				// codEmpParam does not change inside the loop, so every group for companies 6, 7
				// or 8 gets this cost center.
				if ((codEmpParam.equals("6")) || (codEmpParam.equals("7")) || (codEmpParam.equals("8"))) {
					codCen = "10404";		 
				}
				
				skwServicoCompras = new SkwServicoCompras(contexto);
				
				// The returned note number is a string and is parsed with Integer.parseInt for the
				// item call, so it must be numeric.
				String nuNota = skwServicoCompras.saveCabecalhoNota(
											null, 
							                     "0", 
							                     codEmpParam, 
		 				                         top, 
		 		                                 dhTop, 
		 		                                 tipMov, 
		 	                                     codParc,           
							                     null, 
							                     tipNeg, 
							                     dhTipNeg, 
							                     codCen, 
							                     nat,	 
							                     "1", 
							                     null,
							                     Long.valueOf(qtdNeg), 
							                     BigDecimal.ZERO, 
							                     BigDecimal.ZERO, 
							                     null, 
							                     null, 
							                     "0", 
							                     null, 
							                      null, 
							                     null, 
							                     0 
							                     );
				
				// One item of quantity 1 whose unit and total values both equal the summed
				// commission.
				skwServicoCompras.saveItensNota(Integer.parseInt(codEmpParam), 
									                        Integer.parseInt(nuNota), 
									                        Integer.parseInt(codProd), 
									                        BigDecimal.valueOf(qtdNeg), 
									                        vlrCom, 
									                        vlrCom, 
									                        0, 
									                        0, 
									                        "");

				// Filters by the same companies as the summary (1/2/3, 4/9 or the one entered).
				// DTREF is set to the period start.
				String sqlUp = "UPDATE AD_APUCOM CO " + "  SET CO.NUNOTA              = " + nuNota + "" + "      ,CO.VLR_COM_VEN_APURADA = " + vlrCom + ""
						+ "       ,CO.DTREF               = '" + sdf.format(dtIni) + "'" + " WHERE CO.CODEMP IN (" + (codEmpParam.equals("1") ? "1,2,3" : codEmpParam.equals("9") ? "4,9" : codEmpParam) + ")" + "   AND CO.CODVEND = " + codVend + ""
						+ "   AND TRUNC(CO.DATALIQUI) BETWEEN TO_DATE('" + sdf.format(dtIni) + "','dd/MM/yyyy') AND "
						+ "TO_DATE('"                                                                     + sdf.format(dtFim) + "','dd/MM/yyyy') ";

				// The UPDATE runs through EnviromentUtils, not through a context query.
				EnviromentUtils.updateQueryConnection(sqlUp);

				// Set once per group with the same text; with no summary rows no return message is
				// set.
				contexto.setMensagemRetorno("Nota de Comissão gerada com sucesso!");
			}

		} catch (Exception e) {
			// Nothing is appended to mensagem in this method, so this message is empty; the
			// exception is then rethrown to the caller.
			contexto.setMensagemRetorno(mensagem.toString());
			e.printStackTrace();
			throw e;

		} finally {
			queryResumoComissao.close();
			queryTipNeg.close();
			queryTop.close();
			queryUp.close();
		}
	}

	private static String valorNumerico(String valor) {
		// trim then toPlainString gives plain digits with no exponent.
		return new BigDecimal(valor.trim()).toPlainString();
	}
}
