/*
 * Turns each selected RM entry row into a confirmed purchase order. For rows without a partner
 * code it loads the postal code data, registers a person partner and looks up the new partner's
 * code by CPF/CNPJ. It then reads the latest dates of the negotiation and operation types plus the
 * operation's movement type and numbering flag, and creates a header and one item of quantity 1
 * priced at the entry's value. The order number is written back to the remote FLAN entry, copied
 * to NUMNOTA when the operation uses its own numbering, and the order is confirmed. Any failing
 * row stops the run, and the return message shows either the generated numbers or the error.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class AcaoGerarPedidoIntegracaoRMMeldaria implements AcaoRotinaJava {

	/**
	 * Service objects are replaced at the start of each doAction, so they hold only the current
	 * call's context.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoVendas skwServicoVendas;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		QueryExecutor query = contexto.getQuery();
		QueryExecutor queryDadosAdicionais = contexto.getQuery();
		QueryExecutor queryParceiro = contexto.getQuery();
		QueryExecutor queryCep = contexto.getQuery();
		this.skwServicoCompras = new SkwServicoCompras(contexto);
		this.skwServicoVendas = new SkwServicoVendas(contexto);
		this.skwServicoProducao = new SkwServicoProducao(contexto);

		contexto.getUsuarioLogado().toString();
		// Product and negotiation type come from the action parameters and apply to every row.
		String codProd = contexto.getParam("CODPROD").toString();
		String codTipVenda = contexto.getParam("CODTIPVENDA").toString();
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Each order number is added with a leading comma, so two orders 1234 and 1235 give
		// "(,1234,1235)".
		String listaNotasGeradas = "";
		StringBuffer mensagem = new StringBuffer();

		try {

			Registro[] linhas = contexto.getLinhas();

			for (Registro registro : linhas) {

				try {

					BigDecimal idLan = (BigDecimal) registro.getCampo("IDLAN");
					BigDecimal codNat = (BigDecimal) registro.getCampo("CODNAT");
					BigDecimal codColigada = (BigDecimal) registro.getCampo("CODCOLIGADA");
					BigDecimal codCenCus = (BigDecimal) registro.getCampo("CODCENCUS");
					BigDecimal codTipOper = (BigDecimal) registro.getCampo("CODTIPOPER");
					BigDecimal valor = (BigDecimal) registro.getCampo("VALOR");

					String observacao = (String) registro.getCampo("OBSERVACAO");

					String cpfCnpjForn = (String) registro.getCampo("CPFCNPJPARC");
					String cep = (String) registro.getCampo("CEP");
					String sexo = (String) registro.getCampo("SEXO");
					String nomeParceiroRM = (String) registro.getCampo("NOMEPARCRM");
					BigDecimal codEmp = (BigDecimal) registro.getCampo("CODEMP");
					
					BigDecimal codParc = null;

					// With no partner code, a partner is created from the row's RM data before the
					// order.
					if (registro.getCampo("CODPARC") == null) {

						BigDecimal codCid = new BigDecimal(0);
						BigDecimal codBai = new BigDecimal(0);
						BigDecimal codEnd = new BigDecimal(0);

						// Called before reading TSICEP; the codes stay zero when no TSICEP row
						// matches, and the last row wins when several do.
						skwServicoCompras.obterDadosDoCep(cep);

						String sqlCep = " \tSELECT codcid, codbai, codend ";
						sqlCep += "\t\t\tFROM TSICEP ";
						sqlCep += " \t\tWHERE cep = '" + escapeSql(cep) + "'";

						queryCep.nativeSelect(sqlCep);
						while (queryCep.next()) {
							codCid = queryCep.getBigDecimal("codcid");
							codBai = queryCep.getBigDecimal("codbai");
							codEnd = queryCep.getBigDecimal("codend");
						}

						this.skwServicoVendas.saveParceiro(nomeParceiroRM, nomeParceiroRM, "F",
								cpfCnpjForn, null, null, null, null, null, false, true, codCid.longValue(),
								codBai.longValue(), codEnd.longValue(), sexo);

						// The new partner is found by CPF/CNPJ; with several matches the last one
						// read is used.
						String sqlParcero = "SELECT CODPARC FROM TGFPAR WHERE CGC_CPF = '" + escapeSql(cpfCnpjForn) + "'";
						queryParceiro.nativeSelect(sqlParcero);

						while (queryParceiro.next()) {
							codParc = queryParceiro.getBigDecimal("CODPARC");
						}
					}

					else {
						codParc = (BigDecimal) registro.getCampo("CODPARC");
					}

					// A null or zero partner code means the automatic registration did not yield a
					// usable partner.
					if (codParc == null || codParc.longValue() == 0l) {
						contexto.mostraErro(new StringBuilder("Parceiro do lançamento ").append(idLan)
								.append(" não localizada no Meldaria. Talvez teve um problema em seu processo de cadastro automático na geração do pedido. ")
								.append(" Realizar o cadastro manualmente do parceiro no Meldaria e tentar novamente. s")
								.toString());
					}

					if (codColigada.longValue() == 0l) {
						contexto.mostraErro(new StringBuilder("Empresa da Coligada ").append(codColigada)
								.append(" não localizada no Meldaria. Procurar área responsável.").toString());
					}
					
					if (codParc != null) {
						String dhTipOper = "";
						String dhTipoVenda = "";
						String tipMov = "";
						String baseNumeracao = "";

						// One row from DUAL with the latest DHALTER of the negotiation and
						// operation types, the operation's movement type and its numbering flag at
						// its latest version.
						String sqlDadosAdicionais = " \tSELECT \t(\tSELECT MAX(dhalter) DHALTER ";
						sqlDadosAdicionais += "          \t\t\tFROM \ttgftpv tpv ";
						sqlDadosAdicionais += "           \t\t\tWHERE \ttpv.codtipvenda = " + new BigDecimal(codTipVenda.trim()) + ") dhAlterTipVenda, ";
						sqlDadosAdicionais += "           \t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlDadosAdicionais += "  \t\t\t\t\tFROM TGFTOP ";
						sqlDadosAdicionais += "  \t\t\t\t\tWHERE CODTIPOPER = " + codTipOper + ") dhAlterTop, ";
						sqlDadosAdicionais += "           \t\t(\tSELECT DISTINCT TIPMOV ";
						sqlDadosAdicionais += "  \t\t\t\t\tFROM TGFTOP ";
						sqlDadosAdicionais += "  \t\t\t\t\tWHERE CODTIPOPER = " + codTipOper + ") tipmovtop, ";
						sqlDadosAdicionais += "           \t\t(\tSELECT DISTINCT BASENUMERACAO ";
						sqlDadosAdicionais += "  \t\t\t\t\tFROM TGFTOP ";
						sqlDadosAdicionais += "  \t\t\t\t\tWHERE CODTIPOPER = " + codTipOper;
						sqlDadosAdicionais += " \t\t\t\t\t\tAND dhalter in (SELECT max(t2.dhalter) FROM TGFTOP t2 WHERE t2.CODTIPOPER = " + codTipOper + ") ";
						sqlDadosAdicionais += " ) basenumeracao";
						sqlDadosAdicionais += "         FROM DUAL ";

						queryDadosAdicionais.nativeSelect(sqlDadosAdicionais);

						// Dates are formatted as dd/MM/yyyy HH:mm:ss, the text the header service
						// receives.
						while (queryDadosAdicionais.next()) {
							dhTipOper = formatter2.format(queryDadosAdicionais.getDate("dhAlterTop"));
							baseNumeracao = queryDadosAdicionais.getString("basenumeracao");
							dhTipoVenda = formatter2.format(queryDadosAdicionais.getDate("dhAlterTipVenda"));
							tipMov = queryDadosAdicionais.getString("tipmovtop");
						}

						// Header reuses the operation's movement type and both version dates; the
						// row's observation goes into the header.
						String nuNota = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp), String.valueOf(codTipOper),
								dhTipOper, tipMov, String.valueOf(codParc), "0", String.valueOf(codTipVenda), dhTipoVenda, String.valueOf(codCenCus), String.valueOf(codNat), "0", null,
								Long.valueOf(1L), new BigDecimal("0.01"), new BigDecimal("0.01"), observacao, null, "");

						// Single item with quantity 1, so unit and total value are both the
						// entry's value.
						skwServicoCompras.saveItensNota(codEmp.intValue(), Integer.parseInt(nuNota), Integer.parseInt(codProd), // codProduto
								new BigDecimal(1), // qtdNeg
								valor, // vlrUnit
								valor, // vlrTot
								1, 0,
								" ");

						// Writes the order number back to the remote RM entry identified by IDLAN.
						String sqlUpdCab = " UPDATE FLAN@prodrm.example ";
						sqlUpdCab += "         SET  Segundonumero = " + nuNota;
						sqlUpdCab += "        WHERE Idlan = " + idLan;
						
						EnviromentUtils.updateQueryConnection(sqlUpdCab);
						
						if (nuNota != null) {
							
							// When the operation's numbering flag is "S", the note number is set
							// equal to the order's unique number.
							if("S".equals(baseNumeracao)) {
								String sqlUpdTgfCab = " UPDATE TGFCAB ";
								sqlUpdTgfCab += "         SET  NUMNOTA = " + nuNota;
								sqlUpdTgfCab += "        WHERE NUNOTA = " + nuNota;
								
								EnviromentUtils.updateQueryConnection(sqlUpdTgfCab);
							}
							
							skwServicoProducao.confirmarNota(new Long(nuNota));
						}

						// Appended only after the order is confirmed, so the list holds finished
						// orders.
						listaNotasGeradas += "," + nuNota;

					}

				}

				catch (Exception e) {
					e.printStackTrace();
					// Rethrowing keeps only the message, which the outer catch shows; the
					// remaining rows are not processed.
					throw new Exception(e.getMessage());
				}

			}

			mensagem.append(new StringBuilder().append("Pedidos gerados com sucesso: (").append(listaNotasGeradas).append("). Verificar no Portal de Compras !!!").toString());
		}

		catch (Exception e) {
			// On failure the message holds only the error text, not the orders already generated.
			mensagem.append(e.getMessage());
		}

		finally {
			// The return message is set and every query closed whether the loop ends or fails.
			contexto.setMensagemRetorno(mensagem.toString());
			queryDadosAdicionais.close();
			queryParceiro.close();
			queryCep.close();
			query.close();
		}
	}

	// Doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeSql(String valor) {
		return valor == null ? null : valor.replace("'", "''");
	}
}
