/*
 * Imports customs import declaration (DI) data from an XML attachment of each selected shipment
 * row into the shipment tables. For every selected row it loads the attachment's ARQUIVOS column,
 * passes it through XMLUtil.lerXML, unmarshals it with JAXB into a ListaDeclaracoes, and walks
 * each declaration's additions, goods items, payments and dispatch documents. Lookups use seven
 * QueryExecutor objects taken from the action context and reused with fresh parameters on every
 * pass; writes are literal SQL strings sent through EnviromentUtils.updateQueryConnection. Child
 * rows are written before the shipment header is updated for each declaration, and the finally
 * block closes every executor and sets the return message. The static getters share one JAXB
 * unmarshalling pattern for single elements.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.acoestbm.util.XMLUtil;
import br.com.meldaria.acoestbm.xsd.di.Adicao;
import br.com.meldaria.acoestbm.xsd.di.DeclaracaoImportacaoConsulta;
import br.com.meldaria.acoestbm.xsd.di.DetalheMercadoria;
import br.com.meldaria.acoestbm.xsd.di.DocumentoInstrucaoDespacho;
import br.com.meldaria.acoestbm.xsd.di.ListaDeclaracoes;
import br.com.meldaria.acoestbm.xsd.di.Pagamento;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

public class AcaoLerArquivoXmlDi implements AcaoRotinaJava {
	/**
	 * Text returned to the user; it is handed over in the finally block, so it is empty when
	 * processing throws before the success text is appended.
	 */
	private StringBuffer mensagem = new StringBuffer();

	/**
	 * Handles the selected rows in order; each row must carry CODEMBIMP and CODEMBIMPANEXOS,
	 * naming the shipment and the attachment that holds the XML.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {
		String nuUsuarioLogado = contexto.getUsuarioLogado().toString();

		BigDecimal idEmbarque = BigDecimal.ZERO;
		BigDecimal idAnexos = BigDecimal.ZERO;

		String condicaoVendaIncoterm = null;

		String erroSql = "";

		String numeroDI = null;
		String seqAdicao = null;

		String nroFatura = null;
		String nroBL = null;

		String caracterAspa = "";

		// Each lookup has its own executor, given its parameters right before its nativeSelect and
		// closed together with the others in the finally block.
		QueryExecutor queryArq = contexto.getQuery();
		QueryExecutor queryPorto = contexto.getQuery();
		QueryExecutor queryProd = contexto.getQuery();
		QueryExecutor queryPag = contexto.getQuery();
		QueryExecutor queryDespesa = contexto.getQuery();
		QueryExecutor queryDI = contexto.getQuery();
		QueryExecutor queryForn = contexto.getQuery();

		try {
			Registro[] linhas = contexto.getLinhas();
			// An empty selection shows an error; if mostraErro returns, the loop below simply does
			// nothing and the success text is still appended.
			if (linhas.length == 0) {
				contexto.mostraErro("Selecione pelo menos um embarque");
			}
			for (Registro registro : linhas) {

				// Both keys are cast to BigDecimal, bound as query parameters, and also
				// concatenated into the write statements below through their toString.
				idEmbarque = (BigDecimal) registro.getCampo("CODEMBIMP");
				idAnexos = (BigDecimal) registro.getCampo("CODEMBIMPANEXOS");

				String sqlArq = " Select ex.CODEMBIMPANEXOS, ";
				sqlArq += "        ex.DESCRICAO, ";
				sqlArq += "        ex.ARQUIVOS ";
				sqlArq += " From AD_EMBIMPANEXOS ex ";
				sqlArq += " Where ex.CODEMBIMPANEXOS  = {CODEMBIMPANEXOS} ";
				sqlArq += " and   ex.CODEMBIMP  = {CODEMBIMP} ";

				queryArq.setParam("CODEMBIMPANEXOS", idAnexos);
				queryArq.setParam("CODEMBIMP", idEmbarque);

				System.out.println(" sqlArq " + sqlArq);

				queryArq.nativeSelect(sqlArq);

				String vArq = null;
				// If several rows match, the last row's ARQUIVOS wins; if none match, vArq stays
				// null and is passed to XMLUtil.lerXML as it is.
				while (queryArq.next()) {
					System.out.println(queryArq.getString("DESCRICAO"));
					vArq = queryArq.getString("ARQUIVOS");
				}

				String xml = null;

				String xmlArq = XMLUtil.lerXML(vArq);

				// Literal apostrophes in the whole document become spaces before parsing, e.g.
				// D'AGUA becomes D AGUA.
				xml = xmlArq.replace("'", " ");
				System.out.println(xml);

				// Throws a plain Exception carrying the JAXB error text when the XML cannot be
				// read as a ListaDeclaracoes.
				ListaDeclaracoes listaDeclaracoes = getDeclaracoes(xml);

				List<DeclaracaoImportacaoConsulta> listDeclaracoes = listaDeclaracoes.getDeclaracaoImportacao();

				// A null list writes nothing for this row, yet the success message is still
				// appended after the loop.
				if (listDeclaracoes != null) {

					for (DeclaracaoImportacaoConsulta declaracaoImportacaoConsulta : listDeclaracoes) {

						// Reset for each declaration so values taken from one declaration do not
						// carry into the next.
						nroFatura = null;
						nroBL = null;
						condicaoVendaIncoterm = null;

						String numDi = declaracaoImportacaoConsulta.getNumeroDI();
						numeroDI = XMLUtil.formatNumeroDI(numDi);
						String codUfDestino = declaracaoImportacaoConsulta.getUrfDespachoCodigo();
						String ufDestino = declaracaoImportacaoConsulta.getUrfDespachoNome();
						String dataUfDestino = declaracaoImportacaoConsulta.getCargaDataChegada();
						dataUfDestino = XMLUtil.formatDataBR(dataUfDestino);
						String viaTransp = declaracaoImportacaoConsulta.getViaTransporteCodigo();
						String descrVia = declaracaoImportacaoConsulta.getViaTransporteNome();
						String observacao = declaracaoImportacaoConsulta.getInformacaoComplementar();
						String totAdicoes = declaracaoImportacaoConsulta.getTotalAdicoes();

						// Hyphens, apostrophes and the literal text &quot; are stripped from the
						// complementary information before it is stored in OBSERVACAODI.
						String observacaoDI = observacao.replaceAll("-", "").replaceAll("'", "").replaceAll("&quot;", "");

						String dtDesembaraco = declaracaoImportacaoConsulta.getDataDesembaraco();
						String dataDesembaraco = XMLUtil.formatDataBR(dtDesembaraco);

						String dtRegistro = declaracaoImportacaoConsulta.getDataRegistro();
						String dataRegistro = XMLUtil.formatDataBR(dtRegistro);

						String ceMercante = declaracaoImportacaoConsulta.getConhecimentoCargaIdMaster();

						String cnpjImport = declaracaoImportacaoConsulta.getImportadorNumero();
						String ufEmpresa = declaracaoImportacaoConsulta.getImportadorEnderecoUf();

						System.out.println(observacaoDI);

						// Maps the URF dispatch code from the XML to a registered port through
						// CODUFSISCOMEX; the last matching row sets codPorto, the port name and
						// the port's state code.
						String sqlPorto = " Select distinct ";
						sqlPorto += "        por.codembporto, ";
						sqlPorto += "        por.coduf, ";
						sqlPorto += "        por.nomeporto ";
						sqlPorto += " From AD_EMBPORTO por ";
						sqlPorto += " Where por.codufsiscomex  = {CODUFSISCOMEX} ";

						queryPorto.setParam("CODUFSISCOMEX", codUfDestino);

						System.out.println(" sqlNota " + sqlPorto);

						queryPorto.nativeSelect(sqlPorto);

						int codPorto = 0;
						int codUfPortoDesemb = 0;
						String portoDesembaraco = null;

						while (queryPorto.next()) {

							codPorto = queryPorto.getInt("codembporto");
							portoDesembaraco = queryPorto.getString("nomeporto");
							codUfPortoDesemb = queryPorto.getInt("coduf");
						}

						// codPorto stays 0 when no port matches; the message then shows null as
						// the port name, since portoDesembaraco was never set.
						if (codPorto == 0) {
							contexto.mostraErro(
									"Porto de destino, não cadastrado " + codUfDestino + " - " + portoDesembaraco);
						}

						// adicao
						List<Adicao> adicao = declaracaoImportacaoConsulta.getAdicao();
						if (adicao != null) {
							// Each addition yields at most one AD_EMBIMPDI row, keyed by the
							// shipment and SEQDI, which holds the addition number.
							for (Adicao listaAdicao : adicao) {

								seqAdicao = listaAdicao.getNumeroAdicao();
								String ncmMercadoria = listaAdicao.getDadosMercadoriaCodigoNcm();
								// II, PIS, COFINS

								String baseII = listaAdicao.getIiBaseCalculo();
								baseII = XMLUtil.formatNumero(baseII, 2);

								String aliqII = listaAdicao.getIiAliquotaAdValorem();
								aliqII = XMLUtil.formatNumero(aliqII, 2);

								String valorII = listaAdicao.getIiAliquotaValorDevido();
								valorII = XMLUtil.formatNumero(valorII, 2);

								String valorDespachoAdua = "0";

								String vlrPis = listaAdicao.getPisPasepAliquotaValorRecolher();
								// Commas in the formatted value become dots, e.g. 12,34 becomes
								// 12.34.
								vlrPis = XMLUtil.formatNumero(vlrPis, 2).replace(",", ".");

								String vlrCofins = listaAdicao.getCofinsAliquotaValorRecolher();
								vlrCofins = XMLUtil.formatNumero(vlrCofins, 2).replace(",", ".");

								// Overwritten by each addition, so the incoterm later written to
								// the shipment header is the last addition's, or null when the
								// declaration has no additions.
								condicaoVendaIncoterm = listaAdicao.getCondicaoVendaIncoterm();

								Integer idSeqDi = 0;

								// The insert below runs only when this lookup leaves idSeqDi at 0,
								// so rerunning the action on the same file does not add a second
								// DI row for an addition already stored.
								String sqlDI = " Select max(di.CODEMBIMPDI) AS CODEMBIMPDI ";
								sqlDI += " From AD_EMBIMPDI di ";
								sqlDI += " Where di.CODEMBIMP = {CODEMBIMP} ";
								sqlDI += " and   di.SEQDI = {SEQDI} ";

								queryDI.setParam("CODEMBIMP", idEmbarque);
								queryDI.setParam("SEQDI", seqAdicao);

								System.out.println(" sqlNota " + sqlDI);

								queryDI.nativeSelect(sqlDI);

								while (queryDI.next()) {

									idSeqDi = queryDI.getInt("CODEMBIMPDI");
								}

								// The exporter is the shipment's supplier partner; it stays the
								// text 0 when the shipment row is not found.
								String sqlForn = " Select imp.CODPARCFORN ";
								sqlForn += " From AD_EMBIMP imp ";
								sqlForn += " Where imp.CODEMBIMP = {CODEMBIMP} ";

								queryForn.setParam("CODEMBIMP", idEmbarque);

								System.out.println(" sqlNota " + sqlForn);

								queryForn.nativeSelect(sqlForn);

								String codExportador = "0";

								while (queryForn.next()) {

									codExportador = queryForn.getString("CODPARCFORN");
								}

								String insDi = " INSERT INTO AD_EMBIMPDI(";
								insDi += "CODEMBIMPDI, ";
								insDi += "CODEMBIMP, ";
								insDi += "SEQDI, ";
								insDi += "NRODOCUMENTO, ";
								insDi += "DTREGISTRO, ";
								insDi += "LOCDESEMBARACO, ";
								insDi += "CODUFDESEMB , ";
								insDi += "DTDESEMBARACO, ";
								insDi += "CODEXPORTADOR, ";
								insDi += "DOCIMP, ";
								insDi += "VIATRANSP ";
								insDi += ")  VALUES(";
								// The key is computed inside the statement as the current maximum
								// plus one, or 1 on an empty table.
								insDi += "(Select nvl(max(CODEMBIMPDI) + 1,1) From AD_EMBIMPDI), ";
								insDi += idEmbarque + ", ";
								// Emitted unquoted through sqlNumero, e.g. 001 becomes 1; a
								// non-numeric addition number throws NumberFormatException here
								// and stops the whole action.
								insDi += sqlNumero(seqAdicao) + ", ";
								insDi += "'" + sqlTexto(numeroDI) + "', ";
								insDi += "'" + sqlTexto(dataRegistro) + "', ";
								insDi += "'" + sqlTexto(portoDesembaraco) + "', ";
								// The port's state code is an int, written unquoted; it is 0 when
								// no port matched.
								insDi += codUfPortoDesemb + " , ";
								insDi += "'" + sqlTexto(dataDesembaraco) + "' , ";
								insDi += "'" + sqlTexto(codExportador) + "', ";
								// DOCIMP always receives the fixed text 0.
								insDi += "'0', ";
								insDi += "'" + sqlTexto(viaTransp) + "') ";

								// erroSql always holds the last statement built.
								erroSql = insDi;

								System.out.println(insDi);

								if (idSeqDi == 0) {
									EnviromentUtils.updateQueryConnection(insDi);
								}

								List<DetalheMercadoria> detalheMercadorias = listaAdicao.getMercadoria();

								if (detalheMercadorias != null) {

									for (DetalheMercadoria mercadoria : detalheMercadorias) {

										String seqMerc = mercadoria.getNumeroSequencialItem();
										String descrMercadoria = mercadoria.getDescricaoMercadoria();

										// Line breaks are removed so the description can
										// prefix-match the partner product description below.
										String nomeMercadoria = descrMercadoria.replaceAll("\n", "").replaceAll("\r",
												"");

										// Collapses the run of spaces that follows this one
										// specific phrase; every other description passes through
										// unchanged.
										nomeMercadoria = nomeMercadoria.replace(
												"bobinar fio (enrolar o fio)                                                                                     Maquina :",
												"bobinar fio (enrolar o fio) Maquina :");

										System.out.println(seqMerc);

										System.out.println(nomeMercadoria);

										String unMedida = mercadoria.getUnidadeMedida();

										String qtUnidadeMedida = mercadoria.getQuantidade();

										Integer idItem = 0;
										Integer idItemII = 0;
										Integer seqItem = 0;
										Integer codProd = 0;

										// Finds a shipment item, not yet linked to a Siscomex
										// product, whose partner product description starts with
										// the goods description; the subquery also precomputes the
										// next AD_EMBIMPITENSII key.
										String sqlProd = " Select distinct ";
										sqlProd += "        ite.CODEMBIMPITENS, ";
										sqlProd += "        imp.CODEMBIMP, ";
										sqlProd += "        ITE.SEQUENCIA, ";
										sqlProd += "        ite.CODPROD, ";
										sqlProd += "        (Select nvl(max(CODEMBIMPITENSII) + 1,1) From AD_EMBIMPITENSII) AS CODEMBIMPITENSII ";
										sqlProd += " From AD_EMBIMP imp, ";
										sqlProd += "      AD_EMBIMPITENS ite, ";
										sqlProd += "      TGFPAP pap ";
										sqlProd += " Where imp.CODEMBIMP = {CODEMBIMP} ";
										sqlProd += " and   ite.CODEMBIMP = imp.CODEMBIMP ";
										sqlProd += " and   pap.CODPARC = imp.CODPARCFORN ";
										sqlProd += " and   pap.CODPROD = ite.CODPROD ";
										// Items already linked are excluded, and the update below
										// links the matched item, so a second goods line with the
										// same description claims a different item.
										sqlProd += " and   ite.produtosiscomex is null ";

										sqlProd += " and   pap.ad_descrproparccomp like {DESCRPROPARCCOMP}  ";

										queryProd.setParam("CODEMBIMP", idEmbarque);
										// The trailing % makes LIKE a prefix match; any % or _
										// inside the description also acts as a wildcard.
										queryProd.setParam("DESCRPROPARCCOMP", nomeMercadoria + "%");

										System.out.println(" sqlNota " + sqlProd);

										queryProd.nativeSelect(sqlProd);

										// If several items match, the last row returned wins.
										while (queryProd.next()) {

											idItem = queryProd.getInt("CODEMBIMPITENS");
											idItemII = queryProd.getInt("CODEMBIMPITENSII");
											seqItem = queryProd.getInt("SEQUENCIA");
											codProd = queryProd.getInt("CODPROD");
										}

										// Goods with no matching item are skipped without any
										// message.
										if (idItem > 0) {
											String updProd = " Update AD_EMBIMPITENS ite ";
											// numadicao receives the DI number and seqitemadicao
											// the addition number, while produtosiscomex marks the
											// item as linked.
											updProd += " Set ite.numadicao = '" + sqlTexto(numeroDI) + "', ";
											updProd += "     ite.seqitemadicao = '" + sqlTexto(seqAdicao) + "', ";
											updProd += "     ite.produtosiscomex = '" + sqlTexto(nomeMercadoria) + "' ";
											updProd += " Where ite.codembimp = " + idEmbarque + " ";
											updProd += " and   ite.codembimpitens = " + idItem + " ";
											updProd += " and   ite.codprod = " + codProd + " ";

											erroSql = updProd;

											System.out.println(updProd);

											EnviromentUtils.updateQueryConnection(updProd);

											// Uses idItemII from the lookup, computed before this
											// insert. Base and value are stored as quoted text and
											// VLRDESPADUA as 0; the II figures are per addition,
											// so every matched item in one addition gets the same
											// base and value.
											String InsII = "INSERT INTO AD_EMBIMPITENSII(CODEMBIMPITENSII, CODEMBIMP, CODEMBIMPITENS, SEQUENCIA, BASEIMPOSTO, VLRIMPOSTO, VLRDESPADUA) VALUES (";
											InsII += idItemII + ", ";
											InsII += idEmbarque + ", ";
											InsII += idItem + ", ";
											InsII += seqItem + ", ";
											InsII += "'" + sqlTexto(baseII) + "', ";
											InsII += "'" + sqlTexto(valorII) + "', ";
											InsII += "'" + sqlTexto(valorDespachoAdua) + "' ";
											InsII += ") ";

											erroSql = InsII;

											System.out.println(InsII);

											EnviromentUtils.updateQueryConnection(InsII);
										}
									}
								}
							}
						}

						// Payments are per declaration, not per addition, and each one also drives
						// an expense row below.
						List<Pagamento> pagamentos = declaracaoImportacaoConsulta.getPagamento();

						if (pagamentos != null) {

							for (Pagamento listaPagamento : pagamentos) {

								Integer idPagamento = 0;
								Integer idDespesa = 0;

								String bancoPagamento = listaPagamento.getBancoPagamento();
								String agenciaPagamento = listaPagamento.getAgenciaPagamento();
								String contaPagamento = listaPagamento.getContaPagamento();
								String codigoReceita = listaPagamento.getCodigoReceita();
								String dataPag = listaPagamento.getDataPagamento();
								String dataPagamento = XMLUtil.formatDataBR(dataPag);
								String valorReceita = listaPagamento.getValorReceita();
								valorReceita = XMLUtil.formatNumero(valorReceita, 2);

								// A payment row is inserted only when none exists for this
								// shipment and revenue code, so each code is recorded once per
								// shipment.
								String sqlPag = " Select max(pag.CODEMBIMPPAGAMENTOS) as CODEMBIMPPAGAMENTOS ";
								sqlPag += " From AD_EMBIMPPAGAMENTOS pag ";
								sqlPag += " Where pag.CODEMBIMP = {CODEMBIMP} ";
								sqlPag += " and   pag.TIPOIMPOSTO = {TIPOIMPOSTO} ";

								queryPag.setParam("CODEMBIMP", idEmbarque);
								queryPag.setParam("TIPOIMPOSTO", codigoReceita);

								System.out.println(" sqlNota " + sqlPag);

								queryPag.nativeSelect(sqlPag);

								while (queryPag.next()) {

									idPagamento = queryPag.getInt("CODEMBIMPPAGAMENTOS");
								}

								if (idPagamento == 0) {

									String insertPagamentos = " INSERT INTO AD_EMBIMPPAGAMENTOS(";
									insertPagamentos += "CODEMBIMPPAGAMENTOS, ";
									insertPagamentos += "CODEMBIMP, ";
									insertPagamentos += "BANCO, ";
									insertPagamentos += "AGENCIA, ";
									insertPagamentos += "CONTA, ";
									insertPagamentos += "TIPOIMPOSTO, ";
									insertPagamentos += "DTPAGAMENTO, ";
									insertPagamentos += "VLRPAGAMENTO) ";
									insertPagamentos += "VALUES(";
									insertPagamentos += "(Select nvl(max(CODEMBIMPPAGAMENTOS) + 1,1) From AD_EMBIMPPAGAMENTOS), ";
									insertPagamentos += idEmbarque + ", ";
									// The bank goes in as an unquoted number through sqlNumero, or
									// null when absent.
									insertPagamentos += sqlNumero(bancoPagamento) + ", ";
									insertPagamentos += "'" + sqlTexto(agenciaPagamento) + "', ";
									// trim runs in SQL, removing padding the XML may carry around
									// the account number.
									insertPagamentos += "trim('" + sqlTexto(contaPagamento) + "'), ";
									insertPagamentos += "'" + sqlTexto(codigoReceita) + "', ";
									insertPagamentos += "'" + sqlTexto(dataPagamento) + "', ";
									insertPagamentos += "'" + sqlTexto(valorReceita) + "') ";

									erroSql = insertPagamentos;

									System.out.println(erroSql);

									EnviromentUtils.updateQueryConnection(insertPagamentos);
								}

								// The same revenue code and value also create an expense row,
								// again only when none exists yet for that code on this shipment.
								String sqlDespesa = " Select max(desp.CODEMBIMPDESPESAS) as CODEMBIMPDESPESAS ";
								sqlDespesa += " From AD_EMBIMPDESPESAS desp ";
								sqlDespesa += " Where desp.CODEMBIMP = {CODEMBIMP} ";
								sqlDespesa += " and   desp.TIPOIMPOSTO = {TIPOIMPOSTO} ";

								queryDespesa.setParam("CODEMBIMP", idEmbarque);
								queryDespesa.setParam("TIPOIMPOSTO", codigoReceita);

								System.out.println(" sqlNota " + sqlDespesa);

								queryDespesa.nativeSelect(sqlDespesa);

								while (queryDespesa.next()) {

									idDespesa = queryDespesa.getInt("CODEMBIMPDESPESAS");
								}

								if (idDespesa == 0) {
									String insertReceitas = " INSERT INTO AD_EMBIMPDESPESAS(";
									insertReceitas += "CODEMBIMPDESPESAS, ";
									insertReceitas += "CODEMBIMP, ";
									insertReceitas += "TIPOIMPOSTO, ";
									insertReceitas += "VLRPAGAMENTO) ";
									insertReceitas += "VALUES(";
									insertReceitas += "(Select nvl(max(CODEMBIMPDESPESAS) + 1,1) From AD_EMBIMPDESPESAS), ";
									insertReceitas += idEmbarque + ", ";
									insertReceitas += "'" + sqlTexto(codigoReceita) + "', ";
									insertReceitas += "'" + sqlTexto(valorReceita) + "') ";

									erroSql = insertReceitas;

									System.out.println(erroSql);

									EnviromentUtils.updateQueryConnection(insertReceitas);
								}
							}
						}

						List<DocumentoInstrucaoDespacho> despachos = declaracaoImportacaoConsulta
								.getDocumentoInstrucaoDespacho();

						if (despachos != null) {

							for (DocumentoInstrucaoDespacho listaDespacho : despachos) {

								String nomeDocumento = listaDespacho.getNomeDocumentoDespacho();

								System.out.println(nomeDocumento);

								// The match is a substring test, so a later document with the same
								// kind of name overwrites the number. These variables are reset for
								// each declaration, so a declaration without such a document leaves
								// them null.
								if (nomeDocumento.contains("FATURA COMERCIAL")) {
									nroFatura = listaDespacho.getNumeroDocumentoDespacho();
								}
								if (nomeDocumento.contains("CONHECIMENTO DE CARGA")) {
									nroBL = listaDespacho.getNumeroDocumentoDespacho();
								}

							}
						}

						String updEmb = " UPDATE AD_EMBIMP imp ";
						// Runs once per declaration, so with several declarations in one file the
						// shipment keeps the last one's values; VIATRANSP goes in unquoted as a
						// number.
						updEmb += " SET imp.VIATRANSP = " + sqlNumero(viaTransp) + ", ";
						updEmb += "     imp.INCOTERMS = '" + sqlTexto(condicaoVendaIncoterm) + "', ";
						updEmb += "     imp.NUMDI = '" + sqlTexto(numeroDI) + "', ";
						updEmb += "     imp.CODPORTODESEMB = " + codPorto + ", ";
						updEmb += "     imp.OBSERVACAODI = '" + sqlTexto(observacaoDI) + "', ";
						updEmb += "     imp.DTDI = '" + sqlTexto(dataRegistro) + "', ";
						// nroFatura and nroBL are null when no matching dispatch document was
						// found, which sqlTexto turns into an empty literal.
						updEmb += "     imp.NROFATURA = trim('" + sqlTexto(nroFatura) + "'), ";
						updEmb += "     imp.CEMERCANTE = trim('" + sqlTexto(ceMercante) + "'), ";
						updEmb += "     imp.NROBLHAWB = trim('" + sqlTexto(nroBL) + "') ";
						updEmb += " WHERE IMP.CODEMBIMP = " + idEmbarque + " ";

						erroSql = updEmb;

						System.out.println(erroSql);

						EnviromentUtils.updateQueryConnection(updEmb);
					}
				}
			}

			// Appended only when every row finished without an exception.
			mensagem.append("Pocesso finalizado com sucesso");

		} finally {

			// Runs whether or not processing threw, releasing every executor opened at the start.
			queryArq.close();
			queryPorto.close();
			queryProd.close();
			queryPag.close();
			queryDespesa.close();
			queryDI.close();
			queryForn.close();

			// Also runs after an exception, so the user sees an empty message when processing
			// failed.
			contexto.setMensagemRetorno(mensagem.toString());
		}

	}

	private static String sqlTexto(String valor) {
		// A null value becomes an empty literal, which the database stores as NULL. Single quotes are
		// doubled so the value stays inside its literal, e.g. O'Neil becomes O''Neil.
		return valor == null ? "" : valor.replace("'", "''");
	}

	/**
	 * Returns the SQL keyword null for a missing value, otherwise the trimmed number in plain
	 * notation, e.g. " 1E+2" becomes 100; non-numeric text throws NumberFormatException.
	 */
	private static String sqlNumero(String valor) {
		return valor == null ? "null" : new BigDecimal(valor.trim()).toPlainString();
	}

	/**
	 * Builds a new JAXBContext on each call and unmarshals against the given type, so the root
	 * element name does not have to match; JAXB errors are rethrown as a plain Exception holding
	 * only their text.
	 */
	public static ListaDeclaracoes getDeclaracoes(String xml) throws Exception {
		ListaDeclaracoes declaracoes;

		try {
			JAXBContext context = JAXBContext.newInstance(ListaDeclaracoes.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			declaracoes = unmarshaller.unmarshal(new StreamSource(new StringReader(xml)), ListaDeclaracoes.class)
					.getValue();
			return declaracoes;

		} catch (JAXBException ex) {
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Same pattern as getDeclaracoes, reading a single addition as the root.
	 */
	public static Adicao getAdicao(String xml) throws Exception {
		Adicao adicao;

		try {
			JAXBContext context = JAXBContext.newInstance(Adicao.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			adicao = unmarshaller.unmarshal(new StreamSource(new StringReader(xml)), Adicao.class).getValue();
			return adicao;

		} catch (JAXBException ex) {
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Same pattern as getDeclaracoes, reading a single goods detail as the root.
	 */
	public static DetalheMercadoria getMercadoria(String xml) throws Exception {
		DetalheMercadoria detalheMercadoria;

		try {
			JAXBContext context = JAXBContext.newInstance(DetalheMercadoria.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			detalheMercadoria = unmarshaller
					.unmarshal(new StreamSource(new StringReader(xml)), DetalheMercadoria.class).getValue();
			return detalheMercadoria;

		} catch (JAXBException ex) {
			throw new Exception(ex.toString());
		}
	}

	/**
	 * Same pattern as getDeclaracoes, reading a single payment as the root.
	 */
	public static Pagamento getPagamentos(String xml) throws Exception {
		Pagamento pagamento;

		try {
			JAXBContext context = JAXBContext.newInstance(Pagamento.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			pagamento = unmarshaller.unmarshal(new StreamSource(new StringReader(xml)), Pagamento.class).getValue();
			return pagamento;

		} catch (JAXBException ex) {
			throw new Exception(ex.toString());
		}
	}

}
