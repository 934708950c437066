/*
 * Sends correction letters for notes in a selected load order whose carrier differs from the
 * carrier on the load order. For each selected row, when the TIPO_CORRECAO parameter is "1", the
 * code lists the order's notes and the notes referenced by their NUREM. For each note it builds a
 * carrier description and extracts the correction text previously sent from the note's stored
 * letter XML. It merges the two texts and passes the result to SkwServicoVendas. The three
 * QueryExecutor instances are reused across all iterations and closed in finally, and the return
 * message lists each corrected note once, followed by a count.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.acoestbm.util.XMLUtil;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * Gerar Carta de Correcao para o SEFAZ.
 */

public class AcaoGerarCartaCorrecao implements AcaoRotinaJava {

	private SkwServicoVendas skwServicoVendas =null;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// A fresh service is bound to this call's context before any query runs.
		skwServicoVendas = new SkwServicoVendas(contexto);
		contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTransportadora = contexto.getQuery();
		QueryExecutor queryNfe = contexto.getQuery();

		BigDecimal numUnico;

		BigDecimal nuNotaCorrecao = null;
		// Note numbers are appended after this prefix, and the closing bracket is added once all
		// rows have been processed.
		String msgCarta = "CartaCorreção[Núm. Único";

		BigDecimal ordemCarga = null;
		int qtde = 0;
		try {

			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {

				ordemCarga = (BigDecimal) registro.getCampo("ORDEMCARGA");
				BigDecimal codTranspCarga = (BigDecimal) registro.getCampo("CODPARCTRANSP");
				String paramCorrecao = (String) contexto.getParam("TEXTO_CORRECAO");
				String tipoCorrecao = (String) contexto.getParam("TIPO_CORRECAO");
				String textoCorrecao = "";
				String textoCorrecaoXml = "";

				String sqlNota = " SELECT distinct ";
				// Transportadora Correta
				if (tipoCorrecao.equals("1")) {
					sqlNota += " t.NUNOTA, ";
					sqlNota += "	t.CODPARCTRANSP, ";
					sqlNota += "    t.ORDEM_CARGA, ";
					sqlNota += "    t.TRANSP_CARGA ";
					sqlNota += " From ( ";
					sqlNota += "		Select CAB.NUNOTA, ";
					sqlNota += "		       CAB.CODPARCTRANSP, ";
					sqlNota += "		       " + ordemCarga + " as ORDEM_CARGA, ";
					sqlNota += "		       " + codTranspCarga + " as TRANSP_CARGA ";
					sqlNota += "		From TGFCAB cab ";
					// The UNION adds the notes whose NUNOTA is the NUREM of a note in the order,
					// and results come in ascending NUNOTA.
					sqlNota += "		Where cab.ORDEMCARGA = {ORDEMCARGA} ";
					sqlNota += "  UNION ";
					sqlNota += "		Select cabRem.nunota AS NUNOTA, ";
					sqlNota += "		       cabRem.CODPARCTRANSP, ";
					sqlNota += "		       " + ordemCarga + " as ORDEM_CARGA, ";
					sqlNota += "		       " + codTranspCarga + " as TRANSP_CARGA ";
					sqlNota += "		From TGFCAB cab, ";
					sqlNota += "		     TGFCAB cabRem ";
					sqlNota += "		Where cab.ORDEMCARGA = {ORDEMCARGA} ";
					sqlNota += "		AND   cabRem.NUNOTA = CAB.NUREM) T ";
					sqlNota += "	   Order by 1 asc ";

					queryNota.setParam("ORDEMCARGA", ordemCarga);
					queryNota.nativeSelect(sqlNota);

					while (queryNota.next()) {

						numUnico = queryNota.getBigDecimal("NUNOTA");
						queryNota.getBigDecimal("CODPARCTRANSP");
						String sqlTransportadora = " Select distinct ";

						sqlTransportadora += "        cab.NUNOTA, ";
						sqlTransportadora += "        cab.CODPARCTRANSP tranpNota, ";
						sqlTransportadora += "        FU_REMOVE_ACENTO_TBM('Transportadora: '||PAR.RAZAOSOCIAL||' - '||LGR.DESCRLOGRADOURO||' '||END.NOMEEND||', '||PAR.NUMEND||' - Bairro: '||BAI.NOMEBAI||' - Cidade-UF: '||CID.NOMECID||'-'||UF.UF||' - Cnpj: '||PAR.CGC_CPF||' - Inscricao Estadual: '||PAR.IDENTINSCESTAD) as CORRECAO ";
						sqlTransportadora += " From TGFCAB cab, ";
						sqlTransportadora += "      TGFPAR par, ";
						sqlTransportadora += "      TGFORD ord, ";
						sqlTransportadora += "      TSIEND end, ";
						sqlTransportadora += "      TFPLGR lgr, ";
						sqlTransportadora += "      TSIBAI bai, ";
						sqlTransportadora += "      TSICID cid, ";
						sqlTransportadora += "      TSIUFS uf ";
						sqlTransportadora += " Where cab.NUNOTA = {NUNOTA} ";
						sqlTransportadora += " AND   ord.ORDEMCARGA  = {ORDEMCARGA} ";
						// A note already carrying the order's carrier yields no row here, so it
						// gets no letter and is not counted.
						sqlTransportadora += " AND   ord.CODPARCTRANSP <> cab.CODPARCTRANSP ";
						sqlTransportadora += " AND   par.CODPARC = ord.CODPARCTRANSP ";
						sqlTransportadora += " AND   end.CODEND = par.CODEND ";
						sqlTransportadora += " AND   lgr.CODLOGRADOURO = NVL(end.CODLOGRADOURO,'R') ";
						sqlTransportadora += " and   bai.CODBAI = par.CODBAI ";
						sqlTransportadora += " AND   cid.CODCID = par.CODCID ";
						sqlTransportadora += " AND   uf.CODUF = cid.UF ";
						queryTransportadora.setParam("NUNOTA", numUnico);
						queryTransportadora.setParam("ORDEMCARGA", ordemCarga);
						queryTransportadora.nativeSelect(sqlTransportadora);
						while (queryTransportadora.next()) {

							nuNotaCorrecao = queryTransportadora.getBigDecimal("NUNOTA");
							textoCorrecao = queryTransportadora.getString("CORRECAO");

							// The stored XML is read in two pieces split at character 4000 and
							// joined below; for a 5000-character XML, carta holds characters
							// 1–3999 and carta2 holds the remaining 1001.
							String sqlNfe = " Select to_char(substr(nfe.xmlenvcarta,1,3999)) as carta, ";
							sqlNfe += "        to_char(substr(nfe.xmlenvcarta,4000,length(nfe.xmlenvcarta))) as carta2, ";
							sqlNfe += "        length(nfe.xmlenvcarta) as qtde ";
							sqlNfe += " From TGFNFE nfe ";
							sqlNfe += " Where nfe.nunota = {NUNOTACARTA} ";

							queryNfe.setParam("NUNOTACARTA", nuNotaCorrecao);
							queryNfe.nativeSelect(sqlNfe);

							String textoXml = "";
							textoCorrecaoXml = "";

							// If several rows come back, the last one with a non-null first piece
							// wins.
							while (queryNfe.next()) {
								if (queryNfe.getString("carta") != null) {
									String carta = queryNfe.getString("carta");
									String carta2 = queryNfe.getString("carta2");
									textoXml = carta;
									// A segunda parte vem nula quando o XML cabe na primeira
									if (carta2 != null && !carta2.equals("")) {
										textoXml += carta2;
									}
								}
							}

							// With no stored XML, textoCorrecaoXml stays empty and the new text is
							// sent alone.
							if (! textoXml.equals("")) {

								// Each note's XML is written to its own file before its
								// previous correction text is read back.
								String vDir = File.separator + "home" + File.separator + "mgeweb" + File.separator + "System";
								// A random UUID in the name keeps concurrent runs and successive
								// notes from overwriting each other's temporary file.
								String vArq = vDir+File.separator+"cartaCorrecao_"+UUID.randomUUID()+".xml";
								XMLUtil.saveXml(textoXml, vDir, vArq);

								// Faz a leitura do XML da carta após sua gravação no disco
								File file = new File(vArq);

								textoCorrecaoXml = XMLUtil.retornaAtributoXml(file, "detEvento", "xCorrecao");
								file.delete();

							}

							// A new text equal to the one already sent, alone or as its last part,
							// is reported as an error.
							// Otherwise the earlier correction is kept as a prefix, "previous -
							// new", so successive letters accumulate.
							if (!textoCorrecao.equals(textoCorrecaoXml) && !textoCorrecaoXml.endsWith(" - " + textoCorrecao)) {
								if (! textoCorrecaoXml.equals("")) {
									// For example, previous "A" and new "B" send "A - B"; a later
									// run with "B" finds "A - B" ending in " - B" and takes the
									// error branch.
									textoCorrecao = textoCorrecaoXml + " - " + textoCorrecao;
								}
							} else {
								contexto.mostraErro("Texto da Carta de Correção já enviado - " + nuNotaCorrecao);
							}

							// Appending a comma before the search makes the match exact: ", 10,"
							// is found in "..., 10," but not in "..., 100,", so each note is
							// listed once.
							if (!(msgCarta + ",").contains(", " + nuNotaCorrecao + ",")) {
								msgCarta += ", " + nuNotaCorrecao;
							}

							skwServicoVendas.enviaCartaCorrecaoSefaz(nuNotaCorrecao, textoCorrecao);
							// This counts letters sent, one per carrier row, not distinct notes.
							qtde++;

						} // while Transportadora

					} // while notas

				} // Tipo de Correção (Transportadora)

			} // for principal

			mensagem.append(msgCarta + "]");

			// With no selected rows, ordemCarga stays null, so toString throws and the catch
			// supplies the message.
			mensagem.append("Ordem de Carga = " + ordemCarga.toString()+" - "+qtde + " Notas");

		} catch (Exception e) {

			// Errors are printed and shown as the message, not rethrown.
			e.printStackTrace();
			mensagem.append(e.getMessage());

		} finally {

			// All three queries are closed even after an error, before the accumulated message is
			// returned.
			queryNota.close();
			queryTransportadora.close();
			queryNfe.close();

			contexto.setMensagemRetorno(mensagem.toString());

		}

	}

}
