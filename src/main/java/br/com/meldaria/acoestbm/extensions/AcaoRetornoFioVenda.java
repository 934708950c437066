/*
 * Runs the return of yarn for a sale for each requisition row the user selects, from a collected
 * requisition in AD_REQCOLETADA through to its closing. For a RET_FIO_VEN requisition it validates
 * the data, reserves the linked volumes by appending AD_TPRAVOMOV rows, and creates and starts two
 * production orders, one in the third-party plant and one in the own plant. It then issues and
 * confirms the chain of fiscal notes: symbolic return, sale, service entry, transfer and mirror
 * entry. It records good output on both orders, renames the volume lot and marks the requisition
 * 'CON'. The variables declared before the loop hold the current requisition, its OP ids and its
 * note numbers, so the outer catch can undo that requisition and mark it 'REJ'. The finally block
 * closes every query, cancels the orders of any requisition read in 'REJ' status and reopens that
 * requisition to 'ABE'.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The platform calls doAction with the selected rows. The two service fields are rebuilt on every
 * call, so nothing from one run carries into the next.
 */
public class AcaoRetornoFioVenda implements AcaoRotinaJava {

	/**
	 * Writes note headers and items and links a return item to its origin remittance item.
	 * doAction assigns it at the start of each call, before any note is written.
	 */
	private SkwServicoCompras skwServicoCompras;

	/**
	 * Drives the production-order lifecycle, confirms notes, generates lots and cancels or deletes
	 * notes on rollback. Its printLogDebug returns a new timestamp that the caller stores back
	 * into tempoAnterior.
	 */
	private SkwServicoProducao skwServicoProducao;

	/**
	 * Doubles every single quote so the value can sit between quotes in a concatenated SQL
	 * statement, for example P1'2 becomes P1''2. A null input comes back as null, and string
	 * concatenation then writes the text null. In this class it is applied only to nroLoteProprio
	 * in the volume lot update.
	 */
	private static String literalSql(String valor) {
		return valor == null ? null : valor.replace("'", "''");
	}

	/**
	 * The result reaches the user only through setMensagemRetorno in finally. On success that is
	 * the success text plus the collected summary; on failure it is the exception message. The
	 * outer catch does not rethrow, so a failed row still ends the call normally, after the
	 * rollback SQL has run.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {

		// Both services are built from this call's context, so every SQL call and note operation
		// works in the context of the user who pressed the button.
		this.skwServicoProducao = new SkwServicoProducao(contexto);
		this.skwServicoCompras = new SkwServicoCompras(contexto);

		// All query executors are opened here, outside the try, so the finally block can close
		// each one whatever step the run stopped at. Each executor keeps one purpose, and its
		// parameters are set again before every nativeSelect.
		QueryExecutor queryItemProcessoProdutivo = contexto.getQuery();

		QueryExecutor queryItemEspelho = contexto.getQuery();
		QueryExecutor queryItemProcessoProdutivoProprio = contexto.getQuery();
		QueryExecutor queryRequisicao = contexto.getQuery();

		QueryExecutor queryItemEstoqueDeTerceiro = contexto.getQuery();
		QueryExecutor queryEmbalagemDisponivel = contexto.getQuery();
		QueryExecutor queryIdProc = contexto.getQuery();
		QueryExecutor queryAtividade = contexto.getQuery();
		QueryExecutor queryItensParaRetornoSimbolico = contexto.getQuery();
		QueryExecutor queryItensParaRetornoSimbolicoRelacionados = contexto
				.getQuery();
		QueryExecutor queryRetornoSimbolico = contexto.getQuery();
		QueryExecutor queryRetornoSimbolicoRem = contexto.getQuery();
		QueryExecutor queryDadosNotaRemessaFortalezaParaRondonopolis = contexto
				.getQuery();
		QueryExecutor queryDadosNFPASaida = contexto.getQuery();
		QueryExecutor queryRetornoPA = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		QueryExecutor queryNotaParaCancelar = contexto.getQuery();
		QueryExecutor queryNotaParaInutilizar = contexto.getQuery();
		QueryExecutor queryIdProcProprio = contexto.getQuery();
		QueryExecutor queryAtividadeProprio = contexto.getQuery();
		QueryExecutor queryDadosNFPASaidaTransferencia = contexto.getQuery();
		QueryExecutor queryNotaParaInutilizarErro = contexto.getQuery();

		QueryExecutor queryIproc = contexto.getQuery();
		QueryExecutor queryIprocProprio = contexto.getQuery();
		QueryExecutor queryValidaProcProprio = contexto.getQuery();

		QueryExecutor queryNotasExcluidas = contexto.getQuery();

		QueryExecutor queryValidaMatPrima = contexto.getQuery();

		// Logs e Tempo
		System.out
				.println("/*************** Inicio - AcaoRetornoFioVenda  *****************/ ");
		// tempoAnterior moves forward with every printLogDebug call to time each step. tempoInicio
		// stays fixed and is used for the total at the end.
		long tempoAnterior = System.currentTimeMillis();
		long tempoInicio = System.currentTimeMillis();
		// Formats the DHALTER dates read from the TOP and sale-type tables into the day/month/year
		// hour:minute:second text that saveCabecalhoNota receives.
		SimpleDateFormat formatter2 = new SimpleDateFormat(
				"dd/MM/yyyy HH:mm:ss");
		// Filled only by the success tail or by the outer catch, and sent to the user in finally.
		StringBuffer mensagem = new StringBuffer();

		// Concatenated straight into INSERT and UPDATE statements as the user column value, with
		// no quotes, so its text must be numeric.
		String usuLogado = contexto.getUsuarioLogado().toString();

		// Selects between the two rollback strategies in the catch and finally blocks. It is set
		// to true here.
		boolean novoProcesso = true;
		// Starts at zero, so a failure before the first row is read runs the catch cleanup against
		// requisition 0.
		BigDecimal idReqCol = BigDecimal.ZERO;

		String mensagemColeta = "";

		// These ids live outside the loop so the catch and finally blocks can see the OPs of the
		// row that failed. They stay null until the matching lookup succeeds, and the rollback
		// branches test them for null.
		Long idiproc = null;
		Long idiProcProprio = null;
		Long idproc = null;
		Long idprocProprio = null;
		// Set from IDIPROCRETORNOMALHARIA when a row is in 'REJ'. The finally block uses it to
		// look up and cancel that requisition's OP instances.
		int idprocExcluir = 0;
		BigDecimal idReqColRej = null;
		// Holds the own process code whose latest version is currently flagged PADRAO = 'S', or 0
		// when none is. The catch resets the flag only when this is non-zero.
		int codPrcPadraoAberto = 0;
		int codProd = 0;
		String statusReq = null;

		// Note numbers of the two transfer-direction notes, kept outside the loop so the catch can
		// delete the movement rows tagged with them. When a note was never created the
		// concatenation in the catch writes null into the IN list, and that item matches nothing.
		String nuNotaRetSaidaForParaRooPA = null;
		String nuNotaRetSaidaRooParaForPA = null;

		try {
			// The rows are processed in order. The inner catch rethrows, so the first failing row
			// stops the loop, and the outer catch then acts only on that row's idReqCol.
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				try {

					// idReqCol lives outside the loop so that the outer catch acts on the
					// requisition being processed when the failure happened.
					// After a normal run it is the last requisition.
					idReqCol = (BigDecimal) registro.getCampo("IDREQCOL");
					// Reset for every row so that, if this row fails, the rollback does not cancel
					// OPs created for an earlier row that finished.
					idiproc = null;
					idiProcProprio = null;
					idproc = null;
					idprocProprio = null;

					// These per-row values start blank or at zero. Blank codParcTerceiro and zero
					// codPlpTerc are the markers the checks below test for an unmapped company.
					int qtdVolumesTotal = 0;
					BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
					BigDecimal pesoLiquidoTotal = BigDecimal.ZERO;
					String codParcTerceiro = "";
					String codParc = "";
					int codPlpTerc = 0;
					int codPrc = 0;
					int codPrcProprio = 0;
					int codEmpresaNota = 0;
					int codEmpresaEntRoo = 0;
					int codEmpresaTrf = 0;

					// Captura campo Requisição
					String sqlRequisicao = " 	SELECT 	IDREQCOL, ";
					sqlRequisicao += " 	       		STATUS, ";
					sqlRequisicao += " 	       		CODPROD, ";
					sqlRequisicao += " 	       		TIPOREQ, ";
					sqlRequisicao += " 	       		p.CODPLP, ";
					sqlRequisicao += " 	       		p.codemp, ";
					sqlRequisicao += " 	       		codlocalorigem, ";
					sqlRequisicao += " 	       		codlocaldestino, ";
					sqlRequisicao += " 	       		LOTE, ";
					sqlRequisicao += " 	       		 replace(replace(substr(LOTE,1,1),'T', 'P'), 'I', 'P')||substr(LOTE,2,20) as LOTE_PROPRIO, ";
					sqlRequisicao += " 	       		 decode(substr(LOTE,1,1),'T', 3, 'I', 9) as EMPRESA_ENTRADA_ROO, ";
					sqlRequisicao += " 	       		TIPOREQ, ";
					sqlRequisicao += " 	       		IDIPROCRETORNOMALHARIA, ";
					sqlRequisicao += " 	       		NVL((SELECT SUM(avo.pesoliq) ";
					sqlRequisicao += " 	           FROM TPRAVO avo, AD_AVOREQ avoreq ";
					sqlRequisicao += " 	          WHERE avo.id = avoreq.idavo ";
					sqlRequisicao += " 	            AND avoreq.IDREQCOL = r.IDREQCOL), ";
					sqlRequisicao += " 	         0) QTDNEG ";
					sqlRequisicao += " 	  	   FROM AD_REQCOLETADA R, TPRPLP p ";
					sqlRequisicao += " 		  WHERE r.codplp = p.codplp ";
					sqlRequisicao += " 			AND IDREQCOL = {IDREQCOL} ";
					// The {IDREQCOL} placeholder in the text is filled by this parameter; the
					// later queries bind their {NAME} placeholders the same way.
					queryRequisicao.setParam("IDREQCOL", idReqCol);
					queryRequisicao.nativeSelect(sqlRequisicao);

					tempoAnterior = skwServicoProducao.printLogDebug(
							tempoAnterior,
							"Consulta para capturar as informações da requisição coletada");

					// Every row the query returns is handled. Each pass ends in continue (a 'REJ'
					// or finished RET_FIO_VEN row) or in the mostraErro for an unsupported type.
					while (queryRequisicao.next()) {
						int codEmp = queryRequisicao.getInt("codemp");
						codProd = queryRequisicao.getInt("codprod");
						int codLocalOrig = queryRequisicao
								.getInt("codlocalorigem");
						int codLocalDest = queryRequisicao
								.getInt("codlocaldestino");
						BigDecimal qtdNeg = queryRequisicao
								.getBigDecimal("QTDNEG");
						queryRequisicao.getBigDecimal("QTDNEG");
						String nroLote = queryRequisicao.getString("LOTE");
						String nroLoteProprio = queryRequisicao
								.getString("LOTE_PROPRIO");
						BigDecimal qtdPesoLiquidoAssociado = BigDecimal.ZERO;
						BigDecimal qtdPesoBrutoAssociado = BigDecimal.ZERO;
						String tipoRequisicao = queryRequisicao
								.getString("TIPOREQ");
						statusReq = queryRequisicao.getString("STATUS");
						int codPlp = queryRequisicao.getInt("CODPLP");

						int qtdColetada = 0;

						// This value drives every later company choice: process, partner, TOP
						// codes and the transfer company.
						codEmpresaEntRoo = queryRequisicao
								.getInt("EMPRESA_ENTRADA_ROO");

						// Each entry is {idAvo, codLocal, codLocend, sequencia} as read before
						// reservation. Both the reservation loop and the final movement loop
						// derive their new sequence numbers from the stored sequencia.
						List<Object[]> listApontamentoVolumesAssociados = new ArrayList<>();

						// Busca o item espelho do produto
						String sqlItemEspelho = " SELECT pro.CODPROD, pro.USOPROD FROM TGFPRO pro Where CODPROD IN(SELECT pro.AD_CODPRODESPELHOTRANSF FROM TGFPRO pro Where CODPROD = {CODPROD}) ";
						queryItemEspelho.setParam("CODPROD", codProd);
						queryItemEspelho.nativeSelect(sqlItemEspelho);

						int codProdEspelho = 0;
						String usoProd = null;

						while (queryItemEspelho.next()) {
							codProdEspelho = queryItemEspelho
									.getInt("CODPROD");

							usoProd = queryItemEspelho.getString("USOPROD");

						}

						// A rejected requisition is not processed. Its stored third-party OP
						// instance and its id are kept so the finally block can cancel that OP and
						// reopen the requisition, and the loop moves on.
						if (statusReq.equals("REJ")) {
							idprocExcluir = queryRequisicao
									.getInt("IDIPROCRETORNOMALHARIA");
							idReqColRej = idReqCol;
							continue;
						}

						// Only this requisition type runs the flow below; any other type reaches
						// the mostraErro after this block.
						if (tipoRequisicao.equals("RET_FIO_VEN")) {
							// Tratamento Planta de Entrada Terceiros de acordo
							// com o Lote.

							if (codEmp == 1) {
								codEmpresaNota = 1;
								codParc = "7";
								if (codEmpresaEntRoo == 3) {
									codPrc = 301;
									codEmpresaTrf = 3;
									codPlpTerc = 3;
									codParcTerceiro = "2909";
								} else if (codEmpresaEntRoo == 9) {
									codPrc = 901;
									codEmpresaTrf = 9;
									codPlpTerc = 5;
									codParcTerceiro = "6149";
								}
							} else {
								codParcTerceiro = "";

								contexto.mostraErro("Processo Produtivo de Terceiro não localizado para a empresa "
										+ codEmp
										+ " da requisição "
										+ idReqCol);
							}

							if (codPlpTerc == 0) {
								contexto.mostraErro("Planta de Terceiro não localizada para a empresa "
										+ codEmp
										+ " da requisição "
										+ idReqCol
										+ ". Procurar o PCP");
							}

							if (codProdEspelho == 0) {
								contexto.mostraErro("Item espelho não localizado na requisição "
										+ idReqCol + ". Procurar o PCP ");
							}

							// The mirror product must have usage M. This line reads usoProd, which
							// is set only when the mirror lookup returned a row.
							if (!(usoProd.equals("M"))) {
								contexto.mostraErro("Item espelho não e Matéria Prima "
										+ codProdEspelho
										+ ". Procurar o PCP ");
							}

							if (codLocalOrig == 0) {
								contexto.mostraErro("Local Origem não preenchido na requisição "
										+ idReqCol);
							}

							if (codLocalDest == 0) {
								contexto.mostraErro("Local Destino não preenchido na requisição "
										+ idReqCol);
							}

							// Origin and destination must differ, because the destination is where
							// the volumes end up after the own OP.
							if (codLocalDest == codLocalOrig) {
								contexto.mostraErro("Local Destino deve ser o local do processo produtivo "
										+ idReqCol);
							}

							// Only the integer part is tested, so a total net weight of 0.7 counts
							// as empty.
							if (qtdNeg.intValue() == 0) {
								contexto.mostraErro("Qtd de Volumes não pode ser vazio "
										+ codEmp
										+ " da requisição "
										+ idReqCol
										+ ". Verificar na aba 'Volumes Requisição'");
							}

							if ("".equals(codParcTerceiro)) {
								contexto.mostraErro("Não foi localizado Parceiro Terceiro para a empresa "
										+ codEmp
										+ " da requisição "
										+ idReqCol);
							}

							if (idiProcProprio != null) {
								contexto.mostraErro("Não é possível retornar para Roo, pois já foi feito a ordem de produção: "
										+ idiProcProprio
										+ " da requisição "
										+ idReqCol);
							}

							// Verificar se o Produto que esta vindo da
							// requisicao esta no processo produtivo de terceiro
							String sqlItemProcessoProdutivo = "	SELECT 	CODPRODPA ";
							sqlItemProcessoProdutivo += "		FROM 	TPRLPA ";
							sqlItemProcessoProdutivo += "		WHERE 	IDPROC IN (SELECT MAX(IDPROC) FROM TPRPRC WHERE CODPRC = {CODPRC}) ";
							sqlItemProcessoProdutivo += "			AND CODPRODPA = {CODPRODPA} ";
							queryItemProcessoProdutivo.setParam("CODPRODPA",
									codProd);
							queryItemProcessoProdutivo.setParam("CODPRC",
									codPrc);
							queryItemProcessoProdutivo
									.nativeSelect(sqlItemProcessoProdutivo);

							boolean possuiProcessoProdutivo = false;
							while (queryItemProcessoProdutivo.next()) {
								possuiProcessoProdutivo = true;
							}

							if (!possuiProcessoProdutivo) {
								contexto.mostraErro("O Item dessa requisição não está no processo produtivo "
										+ codPrc
										+ " da requisição"
										+ idReqCol
										+ ". Procurar o PCP.");
							} else {
								tempoAnterior = skwServicoProducao
										.printLogDebug(
												tempoAnterior,
												"Processo Produtivo de Terceiro "
														+ codPrc
														+ " da requisição "
														+ idReqCol);
							}

							// Processo produtivo proprio conforme o local de
							// destino
							if (codLocalDest == 101011) {
								codPrcProprio = 100011;
							} else if (codLocalDest == 102010) {
								codPrcProprio = 100007;
							} else if (codLocalDest == 101012) {
								codPrcProprio = 100008;
							}

							// Marca o processo proprio como padrao
							String UpdProcesso = " UPDATE TPRPRC prc SET PADRAO = 'S', USALOTECURINGA = 'S' Where CODPRC = "
									+ codPrcProprio
									+ " AND prc.IDPROC IN(Select max(IDPROC) From TPRPRC p where p.CODPRC = "
									+ codPrcProprio + " ) ";
							// Marks the latest version of the own process as PADRAO = 'S' before
							// the own OP is launched. It is set back to 'N' at the end of a
							// successful row, or by the outer catch block when the row fails.
							EnviromentUtils.updateQueryConnection(UpdProcesso);
							// Recorded right after the update succeeds, so a later failure in this
							// row lets the catch set PADRAO back to 'N' for this process.
							codPrcPadraoAberto = codPrcProprio;

							// Verificar se o produto está no processo
							// produtivo proprio
							String sqlItemProcessoProdutivoProprio = "	SELECT 	CODPRODPA ";
							sqlItemProcessoProdutivoProprio += "		FROM 	TPRLPA ";
							sqlItemProcessoProdutivoProprio += "		WHERE 	IDPROC IN (SELECT MAX(IDPROC) FROM TPRPRC WHERE CODPRC = {CODPRC}) ";
							sqlItemProcessoProdutivoProprio += "			AND CODPRODPA = {CODPRODPA} ";
							queryItemProcessoProdutivoProprio.setParam(
									"CODPRODPA", codProd);
							queryItemProcessoProdutivoProprio.setParam(
									"CODPRC", codPrcProprio);
							queryItemProcessoProdutivoProprio
									.nativeSelect(sqlItemProcessoProdutivoProprio);

							boolean possuiProcessoProdutivoProprio = false;
							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"Verificar se o produto está presente no processo produtivo "
													+ codPrcProprio
													+ ", da requisição "
													+ idReqCol);

							while (queryItemProcessoProdutivoProprio.next()) {
								possuiProcessoProdutivoProprio = true;
							}

							if (!possuiProcessoProdutivoProprio) {
								contexto.mostraErro("O Item dessa requisição não está no processo produtivo proprio na TBM "
										+ codPrcProprio
										+ " da requisição "
										+ idReqCol
										+ ". Procurar o PCP.");
							} else {
								tempoAnterior = skwServicoProducao
										.printLogDebug(
												tempoAnterior,
												"Processo Produtivo Proprio "
														+ codPrc
														+ " da requisição "
														+ idReqCol);
							}

							// Consulta o itens em estoque tipo Terceiros
							String sqlItemEstoqueDeTerceiro = "	 	SELECT 	'X' ";
							sqlItemEstoqueDeTerceiro += "	  		FROM 	TGFEST ";
							sqlItemEstoqueDeTerceiro += "		WHERE 	ATIVO = 'S' ";
							sqlItemEstoqueDeTerceiro += "	    		AND TIPO = 'T' ";
							sqlItemEstoqueDeTerceiro += "	    		AND CODEMP = 1 ";
							sqlItemEstoqueDeTerceiro += "	    		AND CODPARC = {CODPARCTERCEIRO} ";
							sqlItemEstoqueDeTerceiro += "	    		AND CODPROD = {CODPROD}  ";
							sqlItemEstoqueDeTerceiro += "	    		AND CONTROLE = {CONTROLE}  ";
							sqlItemEstoqueDeTerceiro += "	   			AND ESTOQUE >= {QTDNEG} ";

							queryItemEstoqueDeTerceiro.setParam("CODPROD",
									codProd);
							queryItemEstoqueDeTerceiro.setParam("CONTROLE",
									nroLote);
							queryItemEstoqueDeTerceiro.setParam("QTDNEG", qtdNeg);
							queryItemEstoqueDeTerceiro.setParam(
									"CODPARCTERCEIRO", codParcTerceiro);

							queryItemEstoqueDeTerceiro
									.nativeSelect(sqlItemEstoqueDeTerceiro);

							boolean possuiEstoqueTerceiro = false;
							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"Verificar se o lote não possui estoque em Fortaleza de Rondonópolis em Terceiro da requisição "
													+ idReqCol);
							System.out.println(" Linha - 354");
							while (queryItemEstoqueDeTerceiro.next()) {
								possuiEstoqueTerceiro = true;
							}

							if (!possuiEstoqueTerceiro) {
								contexto.mostraErro("O Item "
										+ codProd
										+ " do Lote "
										+ nroLote
										+ " do Parceiro de Terceiro "
										+ codParcTerceiro
										+ " não possui estoque em Fortaleza de Rondonópolis em Terceiro da requisição "
										+ idReqCol + " Verificar com PCP. ");
							}

							// Volumes da requisição disponíveis em estoque
							String sqlEstoque = " 	SELECT avo.id, ";
							sqlEstoque += "  		       avo.pesobruto, ";
							sqlEstoque += "  		       avo.pesoliq, ";
							sqlEstoque += "  		       avo.AD_DATAPESAGEM, ";
							sqlEstoque += "  		       avomov.codlocal, ";
							sqlEstoque += "  		       avomov.codlocend, ";
							sqlEstoque += "  		       avomov.sequencia ";
							sqlEstoque += "  		  FROM TPRAVO avo, AD_AVOREQ avoreq, AD_TPRAVOMOV avomov ";
							sqlEstoque += " 		 WHERE avoreq.IDREQCOL = {IDREQCOL}";
							sqlEstoque += "  		   AND avo.id = avoreq.idavo ";
							sqlEstoque += "  		   AND avo.id = avomov.id ";
							sqlEstoque += "   		   AND avomov.codemp = {CODEMP}";
							sqlEstoque += "   		   AND avo.codprod = {CODPROD} ";
							sqlEstoque += "   		   AND avomov.idsta IN(1,2) ";
							sqlEstoque += "  		   AND avo.ad_sequenciaatual = avomov.sequencia ";
							sqlEstoque += "		ORDER BY AD_DATAPESAGEM ASC ";
							queryEmbalagemDisponivel.setParam("CODPROD",
									codProd);
							queryEmbalagemDisponivel.setParam("CODEMP", codEmp);
							queryEmbalagemDisponivel.setParam("IDREQCOL",
									idReqCol);

							queryEmbalagemDisponivel.nativeSelect(sqlEstoque);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Verificar se o estoque do Item / Lote");
							while (queryEmbalagemDisponivel.next()) {
								int idAvo = queryEmbalagemDisponivel
										.getInt("id");
								int sequenciaAtualEmbalagem = queryEmbalagemDisponivel
										.getInt("sequencia");
								BigDecimal pesoBruto = queryEmbalagemDisponivel
										.getBigDecimal("pesobruto");
								BigDecimal pesoLiquido = queryEmbalagemDisponivel
										.getBigDecimal("pesoliq");
								String codLocal = queryEmbalagemDisponivel
										.getString("codlocal");
								String codLocend = queryEmbalagemDisponivel
										.getString("codlocend");

								Object[] objApontamento = new Object[4];
								objApontamento[0] = idAvo;
								objApontamento[1] = codLocal;
								objApontamento[2] = codLocend;
								objApontamento[3] = sequenciaAtualEmbalagem;

								listApontamentoVolumesAssociados
										.add(objApontamento);
								qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado
										.add(pesoLiquido);
								qtdPesoBrutoAssociado = qtdPesoBrutoAssociado
										.add(pesoBruto);
								qtdColetada++;
							}

							// Truncates to two decimals after summing. For example volumes of
							// 250.456 and 250.009 sum to 500.465 and become 500.46. This truncated
							// value is used as the OP lot size and as the note quantity.
							qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado
									.setScale(2, BigDecimal.ROUND_DOWN);

							qtdPesoBrutoAssociado = qtdPesoBrutoAssociado
									.setScale(2, BigDecimal.ROUND_DOWN);

							pesoBrutoTotal = pesoBrutoTotal
									.add(qtdPesoBrutoAssociado);
							pesoLiquidoTotal = pesoLiquidoTotal
									.add(qtdPesoLiquidoAssociado);
							qtdVolumesTotal = qtdVolumesTotal + qtdColetada;

							// Compares integer parts only. A total of 500.46 against a requirement
							// of 500.40 passes, since both are 500, while 499.99 against 500.00
							// fails.
							if (qtdPesoLiquidoAssociado.intValue() != qtdNeg
									.intValue()) {
								contexto.mostraErro("O volume localizado no estoque para o item: "
										+ codProd
										+ " foi de: "
										+ qtdPesoLiquidoAssociado
										+ " e o requerido era de: "
										+ qtdNeg);
							}

							// Update no Embalagem para Reservar o estoque
							for (Object[] objApontamentoCol : listApontamentoVolumesAssociados) {
								int idAvo = Integer
										.parseInt(objApontamentoCol[0]
												.toString());
								String codLocal = (String) objApontamentoCol[1];
								String codLocend = (String) objApontamentoCol[2];
								int sequenciaAtualEmbalagem = Integer
										.parseInt(objApontamentoCol[3]
												.toString());
								// codLocal and codLocend are concatenated without quotes, so the
								// values read from the movement table must be numeric text.
								String idStaParaAtualizar = "2";

								sequenciaAtualEmbalagem++;

								String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, "
										+ "CODEMP, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) values ("
										+ idAvo
										+ ", "
										+ sequenciaAtualEmbalagem
										+ ", "
										+ idStaParaAtualizar + ", sysdate "
										+ ", " + codEmp + ", " + codLocal
										+ ", " + codLocend + ", " + usuLogado
										+ ", sysdate, 0 )";

								EnviromentUtils
										.updateQueryConnection(sqlInsertTprAvoMov);

								// Reserva estoque Terceiro
								String idStaTrf = "3";

								sequenciaAtualEmbalagem++;

								String sqlInsertTprAvoTrf = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, "
										+ "CODEMP, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) values ("
										+ idAvo
										+ ", "
										+ sequenciaAtualEmbalagem
										+ ", "
										+ idStaTrf
										+ ", sysdate "
										+ ", "
										+ codEmpresaTrf
										+ ", "
										+ codLocal
										+ ", "
										+ codLocend
										+ ", "
										+ usuLogado
										+ ", sysdate, 0 )";
								EnviromentUtils
										.updateQueryConnection(sqlInsertTprAvoTrf);
							}

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Update para reservar o estoque");

							// Criar o cabeçalho da OP de processo Produtivo de
							// Terceiro
							String nulop = skwServicoProducao
									.criarNovoLancamentoOP(codProd);

							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"1 - Inicio do Processo - Gerar OP no processo produtivo de Terceiro - Num OP Terceiro "
													+ nulop);

							skwServicoProducao.criarLancamentoOP(nulop);

							// Inserir um produto no cabeçalho da OP
							skwServicoProducao.inserirProdutoOP(nulop,
									codProd, codPlpTerc, nroLote);

							// Alterar o produto recém inserido na OP
							// (processo produtivo de terceiro)
							String seqop = "1";

							skwServicoProducao.alterarAtributoProduto(nulop,
									seqop, "NUMLOTE", nroLote,
									String.valueOf(codProd), nroLote);

							// Preencha o ID do Processo
							String sqlidproc = " SELECT MAX(IDPROC) IDPROC FROM TPRPRC WHERE CODPRC = {CODPRC} ";
							queryIdProc.setParam("CODPRC", codPrc);
							queryIdProc.nativeSelect(sqlidproc);

							while (queryIdProc.next()) {
								idproc = queryIdProc.getBigDecimal("IDPROC")
										.longValue();
							}
							// idproc is used unboxed through toString two lines below, so this
							// check comes before that use.
							if (idproc == null) {
								contexto.mostraErro("Erro ao localizar o processo produtivo(IDPROC): "
										+ codPrc);
							}
							System.out.println(" Linha - 543");

							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											" ID processo produtivo de Terceiro = "
													+ idproc);

							skwServicoProducao.alterarAtributoProduto(nulop,
									seqop, "IDPROC", idproc.toString(),
									String.valueOf(codProd), nroLote);

							// Salvar a quantidade a ser produzido na OP
							skwServicoProducao.alterarAtributoProduto(nulop,
									seqop, "TAMLOTE",
									qtdPesoLiquidoAssociado.toString(),
									String.valueOf(codProd), nroLote);

							// Lançar as Ordens de Produção
							skwServicoProducao.lancarOrdensDeProducao(nulop,
									codPlpTerc, codProd);

							// Seleciono o Id da atividade/Instancia
							Long idiatv = null;
							Long idefx = null;
							String sqlAtividade = " SELECT 	iatv.idiproc, iatv.idefx, iatv.idiatv ";
							sqlAtividade += " 		FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc ";
							sqlAtividade += " 		WHERE 	iatv.idefx = atv.idefx ";
							sqlAtividade += "   		AND iproc.idiproc = iatv.idiproc ";
							sqlAtividade += "  			AND EXISTS (	SELECT 	1 ";
							sqlAtividade += "          					FROM 	TPRIPA IPA ";
							sqlAtividade += "        					WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
							sqlAtividade += "          						AND IPA.NROLOTE = {NROLOTE} ";
							sqlAtividade += "          						AND IPA.CODPRODPA = {CODPROD}) ";
							sqlAtividade += "  			AND iproc.CODPLP = {CODPLP} ";
							sqlAtividade += "   		AND iproc.STATUSPROC IN ('A', 'R') ";
							sqlAtividade += "   		AND atv.idproc = {IDPROC} ";
							sqlAtividade += " 		ORDER BY  iatv.idiproc ";
							queryAtividade.setParam("IDPROC", idproc);
							queryAtividade.setParam("CODPLP", codPlpTerc);
							queryAtividade.setParam("CODPROD", codProd);
							queryAtividade.setParam("NROLOTE", nroLote);

							queryAtividade.nativeSelect(sqlAtividade);

							while (queryAtividade.next()) {
								idiproc = new Long(queryAtividade
										.getInt("idiproc"));
								idefx = new Long(queryAtividade.getInt("idefx"));
								idiatv = new Long(queryAtividade
										.getInt("idiatv"));

							}
							System.out.println(" Linha - 596");
							// Each step appends a fragment that starts with a comma, so the final
							// text reads "Operação realizada com sucesso. , Planta: ..." and so
							// on.
							mensagemColeta += ", Planta: " + codPlpTerc
									+ ", Processo Produtivo: " + codPrc
									+ ", OP de Terceiro: " + idiproc;

							// When no activity was found, looks for existing OP instances of the
							// product or its mirror with lot 1000 and an output quantity equal to
							// the number of volumes, and reports each match through mostraErro.
							if (idiatv == null) {
								String sqlValidaProcProprio = " Select max(iproc.idiproc) as idiproc, ";
								sqlValidaProcProprio += " 		 max(iproc.idproc) as idproc, ";
								sqlValidaProcProprio += " 		  ipa.codprodpa, ";
								sqlValidaProcProprio += " 		  ipa.controlepa ";
								sqlValidaProcProprio += " 		 From TPRIPA ipa, ";
								sqlValidaProcProprio += " 		      TPRIPROC iproc ";
								sqlValidaProcProprio += " 		 Where ipa.codprodpa in("
										+ codProd
										+ ", "
										+ codProdEspelho + ") ";
								sqlValidaProcProprio += " 		 and   ipa.qtdproduzir = "
										+ qtdColetada + " ";
								sqlValidaProcProprio += " 		 and   ipa.nrolote in('1000') ";
								sqlValidaProcProprio += " 		 and   iproc.idiproc = ipa.idiproc ";
								sqlValidaProcProprio += " 		 Group by ipa.codprodpa, ";
								sqlValidaProcProprio += " 		         ipa.controlepa ";

								queryValidaProcProprio
										.nativeSelect(sqlValidaProcProprio);

								while (queryValidaProcProprio.next()) {
									contexto.mostraErro("Erro ao iniciar atividade, verificar no processo produtivo PROPRIO "
											+ codPrc
											+ ", IDIPROC "
											+ queryValidaProcProprio
													.getInt("idiproc")
											+ ", IDPROC "
											+ queryValidaProcProprio
													.getInt("idproc")
											+ ", LOTE "
											+ queryValidaProcProprio
													.getString("controlepa"));
								}

								queryValidaProcProprio.close();

							}

							// Iniciar Atividade
							System.out.println(" Linha - 643");
							// The third-party activity is started before the own OP is created,
							// and the symbolic-return query below filters on the OP status being A
							// or R.
							skwServicoProducao.iniciarAtividade(idiatv);

							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"1 - Fim do Processo - Gerar OP no processo produtivo de Terceiro");

							// Criar o cabeçalho da OP de processo Produtivo
							String nulopProprio = skwServicoProducao
									.criarNovoLancamentoOP(codProd);
							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"1 - Inicio do Processo - Gerar OP no processo produtivo de Proprio - Num OP Proprio "
													+ nulopProprio);

							skwServicoProducao.criarLancamentoOP(nulopProprio);
							// Inserir um produto no cabeçalho da OP
							skwServicoProducao.inserirProdutoOP(nulopProprio,
									codProd, codPlp, nroLoteProprio);

							// Alterar o produto recém inserido na OP
							// (processo produtivo proprio)
							seqop = "1";
							skwServicoProducao.alterarAtributoProduto(
									nulopProprio, seqop, "NUMLOTE",
									nroLoteProprio, String.valueOf(codProd),
									nroLoteProprio);

							// Preencha o ID do Processo
							String sqlidprocProprio = " SELECT MAX(IDPROC) IDPROC FROM TPRPRC WHERE CODPRC = {CODPRC} ";
							queryIdProcProprio.setParam("CODPRC", codPrcProprio);
							queryIdProcProprio.nativeSelect(sqlidprocProprio);

							while (queryIdProcProprio.next()) {
								idprocProprio = queryIdProcProprio
										.getBigDecimal("IDPROC").longValue();
							}
							if (idprocProprio == null) {
								contexto.mostraErro("Erro ao localizar o processo produtivo(IDPROC): "
										+ codPrcProprio);
							}

							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											" ID processo produtivo Proprio = "
													+ idprocProprio);

							skwServicoProducao.alterarAtributoProduto(
									nulopProprio, seqop, "IDPROC",
									idprocProprio.toString(),
									String.valueOf(codProd), nroLoteProprio);

							// Salvar a quantidade a ser produzido na OP
							skwServicoProducao.alterarAtributoProduto(
									nulopProprio, seqop, "TAMLOTE",
									qtdPesoLiquidoAssociado.toString(),
									String.valueOf(codProd), nroLoteProprio);

							// Lançar as Ordens de Produção
							skwServicoProducao.lancarOrdensDeProducao(
									nulopProprio, codPlp, codProd);

							// Seleciono o Id da atividade/Instancia
							Long idiatvProprio = null;
							Long idefxProprio = null;
							String sqlAtividadeProprio = " SELECT 	iatv.idiproc, iatv.idefx, iatv.idiatv ";
							sqlAtividadeProprio += " 		FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc ";
							sqlAtividadeProprio += " 		WHERE 	iatv.idefx = atv.idefx ";
							sqlAtividadeProprio += "   		AND iproc.idiproc = iatv.idiproc ";
							sqlAtividadeProprio += "  			AND EXISTS (	SELECT 	1 ";
							sqlAtividadeProprio += "          					FROM 	TPRIPA IPA ";
							sqlAtividadeProprio += "        					WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
							sqlAtividadeProprio += "          						AND IPA.NROLOTE = {NROLOTE} ";
							sqlAtividadeProprio += "          						AND IPA.CODPRODPA = {CODPROD}) ";
							sqlAtividadeProprio += "  			AND iproc.CODPLP = {CODPLP} ";
							sqlAtividadeProprio += "   		AND iproc.STATUSPROC IN ('A', 'R') ";
							sqlAtividadeProprio += "   		AND atv.idproc = {IDPROC} ";
							sqlAtividadeProprio += " 		ORDER BY  iatv.idiproc ";

							queryAtividadeProprio.setParam("IDPROC",
									idprocProprio);
							queryAtividadeProprio.setParam("CODPLP", codPlp);
							queryAtividadeProprio.setParam("CODPROD", codProd);
							queryAtividadeProprio.setParam("NROLOTE",
									nroLoteProprio);
							queryAtividadeProprio
									.nativeSelect(sqlAtividadeProprio);

							while (queryAtividadeProprio.next()) {
								idiProcProprio = new Long(queryAtividadeProprio
										.getInt("idiproc"));
								idefxProprio = new Long(queryAtividadeProprio
										.getInt("idefx"));
								idiatvProprio = new Long(queryAtividadeProprio
										.getInt("idiatv"));
							}
							mensagemColeta += ", Planta: " + codPlp
									+ ", Processo Produtivo: " + codPrcProprio
									+ ", OP de Proprio: " + idiProcProprio;

							if (idiatvProprio == null) {
								contexto.mostraErro("Erro ao iniciar atividade, verificar no processo produtivo "
										+ codPrcProprio);
							}

							// Iniciar Atividade
							skwServicoProducao.iniciarAtividade(idiatvProprio);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"2 - Fim do Processo - Gerar OP no processo produtivo Proprio");

							// Gerar Retorno Simbolico
							String codTipoOper = "";
							String codTopEntradaRoo = "";
							if (codEmpresaEntRoo == 1) {
								codTipoOper = "411";
								codTopEntradaRoo = "330";
							} else if (codEmpresaEntRoo == 3) {
								codTipoOper = "411";
								codTopEntradaRoo = "330";
							} else if (codEmpresaEntRoo == 9) {
								codTipoOper = "419";
								codTopEntradaRoo = "379";
							} else {
								contexto.mostraErro("TOP de retorno simbólico não configurada para a empresa "
										+ codEmpresaNota);
							}

							tempoAnterior = skwServicoProducao.printLogDebug(
									tempoAnterior,
									"3 - Gerar Retorno simbolico TOP ["
											+ "411, 419, 330, 379" + "]");

							// Lists the raw materials of the third-party OP whose BOM line is
							// flagged for symbolic return. The quantity is mix per unit times
							// quantity to produce, for example 0.5 × 500 = 250. It also returns
							// the latest change time of the chosen TOP, which the note header
							// needs.
							String sqlItensParaRetornoSimbolico = " SELECT 	lmp.codprodmp, ";
							sqlItensParaRetornoSimbolico += "         		lmp.controlemp, ";
							sqlItensParaRetornoSimbolico += "         		lmp.AD_CODLOCALRETSIMB, ";
							sqlItensParaRetornoSimbolico += " 				OBTEMCUSTO(lmp.codprodmp, 'S', "
									+ codEmpresaNota
									+ ", 'N', 0, 'N', '', sysdate, 3) custo_medio, ";
							sqlItensParaRetornoSimbolico += "         		(lmp.qtdmistura * ipa.qtdproduzir) qtd_usar,   ";
							sqlItensParaRetornoSimbolico += "         		(SELECT MAX(DHALTER) DHALTER FROM tgftop WHERE tgftop.codtipoper = {CODTIPOPER}) DHALTER    ";
							sqlItensParaRetornoSimbolico += "    	FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc, TPRLMP lmp, TPRIPA ipa ";
							sqlItensParaRetornoSimbolico += "   	WHERE 	iatv.idefx = atv.idefx ";
							sqlItensParaRetornoSimbolico += "    		AND iproc.idiproc = iatv.idiproc ";
							sqlItensParaRetornoSimbolico += "    		AND ipa.idiproc = iproc.idiproc ";
							sqlItensParaRetornoSimbolico += "    		AND ipa.codprodpa = lmp.codprodpa ";
							sqlItensParaRetornoSimbolico += "    		AND EXISTS (	SELECT 	1 ";
							sqlItensParaRetornoSimbolico += "           				FROM 	TPRIPA IPA ";
							sqlItensParaRetornoSimbolico += "          				WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
							sqlItensParaRetornoSimbolico += "            				AND IPA.NROLOTE = {NROLOTE} ";
							sqlItensParaRetornoSimbolico += "            				AND IPA.CODPRODPA = {CODPROD}) ";
							sqlItensParaRetornoSimbolico += "    		AND iproc.CODPLP = {CODPLP} ";
							sqlItensParaRetornoSimbolico += "    		AND iproc.STATUSPROC IN ('A', 'R') ";
							sqlItensParaRetornoSimbolico += "    		AND iatv.idiproc = {IDIPROC} ";
							sqlItensParaRetornoSimbolico += "    		AND lmp.idefx = iatv.idefx ";
							sqlItensParaRetornoSimbolico += "    		AND lmp.codprodpa = {CODPROD} ";
							sqlItensParaRetornoSimbolico += "    		AND lmp.ad_ret_simb_mat = 'S' ";// Marcado para Retorno Simbólico
							sqlItensParaRetornoSimbolico += "  		ORDER BY iatv.idiproc ";
							queryItensParaRetornoSimbolico.setParam("IDIPROC",
									idiproc);
							queryItensParaRetornoSimbolico.setParam("NROLOTE",
									nroLote);
							queryItensParaRetornoSimbolico.setParam("CODPROD",
									codProd);
							queryItensParaRetornoSimbolico.setParam("CODPLP",
									codPlpTerc);
							queryItensParaRetornoSimbolico.setParam(
									"CODTIPOPER", codTipoOper);
							queryItensParaRetornoSimbolico
									.nativeSelect(sqlItensParaRetornoSimbolico);

							boolean existeItemRetornoSimbolico = false;
							// Each flagged raw material produces its own symbolic-return note,
							// with one item linked to a remittance note.
							while (queryItensParaRetornoSimbolico.next()) {

								existeItemRetornoSimbolico = true;

								Long codProdMP = new Long(
										queryItensParaRetornoSimbolico
												.getInt("codprodmp"));
								queryItensParaRetornoSimbolico
										.getString("controlemp");
								String codLocalRetSimb = queryItensParaRetornoSimbolico
										.getString("AD_CODLOCALRETSIMB");
								BigDecimal qtdUsar = queryItensParaRetornoSimbolico
										.getBigDecimal("qtd_usar");
								String dhTipOper = formatter2
										.format(queryItensParaRetornoSimbolico
												.getDate("DHALTER"));
								queryItensParaRetornoSimbolico
										.getBigDecimal("custo_medio");

								String numNota = "0";
								String tipoMovimento = "E";
								// Overwrites the outer codParc with the third-party partner, so
								// the return note is issued against that partner.
								codParc = codParcTerceiro;
								String codParcDest = "7";
								String codTipVenda = "1";
								String dhTipVenda = "08/10/2003 09:46:52";
								String codCencus = "10216";
								String codNat = "10203001";
								String serieNota = "1";

								// Searches remittance notes from the third-party partner that have
								// an access key and an item of this raw material whose open
								// balance (ordered minus delivered) covers the quantity needed.
								// Rows come newest first and each overwrites the last, so the
								// oldest qualifying note is used.
								String sqlItensParaRetornoSimbolicoRelacionados = " SELECT 	cab.chavenfe, to_char(cab.dtNeg,'dd/MM/yyyy') data, cab.nunota, cab.numnota, cab.dtneg, ite.sequencia, ite.vlrunit, ite.controle ";
								sqlItensParaRetornoSimbolicoRelacionados += "  		FROM tgfcab cab, TGFITE ite ";
								sqlItensParaRetornoSimbolicoRelacionados += "   	WHERE CAB.nunota = ite.nunota ";
								sqlItensParaRetornoSimbolicoRelacionados += "     		AND (cab.codtipoper IN (19, 323, 373) or NVL(AD_LIBERADORETSIMB,'N') = 'S') ";
								sqlItensParaRetornoSimbolicoRelacionados += "     		AND cab.codparc = {CODPARCTERCEIRO} ";
								sqlItensParaRetornoSimbolicoRelacionados += "     		AND (ite.qtdneg - ite.qtdentregue) >= {QTDNECESSARIA} ";
								sqlItensParaRetornoSimbolicoRelacionados += "     		AND cab.chavenfe IS NOT NULL ";
								sqlItensParaRetornoSimbolicoRelacionados += "     		AND ite.codprod = {CODPROD} ";
								sqlItensParaRetornoSimbolicoRelacionados += "		ORDER BY cab.dtneg DESC ";
								queryItensParaRetornoSimbolicoRelacionados
										.setParam("CODPROD", codProdMP);
								queryItensParaRetornoSimbolicoRelacionados
										.setParam("QTDNECESSARIA", qtdUsar);
								queryItensParaRetornoSimbolicoRelacionados
										.setParam("CODPARCTERCEIRO",
												codParcTerceiro);
								queryItensParaRetornoSimbolicoRelacionados
										.nativeSelect(sqlItensParaRetornoSimbolicoRelacionados);

								String chaveNFERef = "";
								String nuNotaRemessaOrigem = "";
								String sequenciaNotaOrigem = "";
								String numNotaRemessaOrigem = "";
								BigDecimal vltUnitLiq = BigDecimal.ZERO;
								BigDecimal vlrUnitNotaRemessaOrigem = BigDecimal.ZERO;
								String dataNotaRemessaOrigem = "";
								String controleRemessaOrigem = "";
								while (queryItensParaRetornoSimbolicoRelacionados
										.next()) {
									chaveNFERef = queryItensParaRetornoSimbolicoRelacionados
											.getString("chavenfe");
									nuNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getString("nunota");
									numNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getString("numnota");
									sequenciaNotaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getString("sequencia");
									dataNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getString("data");
									controleRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getString("controle");
									vlrUnitNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados
											.getBigDecimal("vlrunit");

								}

								vltUnitLiq = vlrUnitNotaRemessaOrigem;
								// Valida Item Espelho e Item Matéria Prima
								String sqlValidaMatPrima = " Select iatv.idiproc, ";
								sqlValidaMatPrima += "        prc.codplp, ";
								sqlValidaMatPrima += "        lmp.codprodpa, ";
								sqlValidaMatPrima += "        lmp.codprodmp, ";
								sqlValidaMatPrima += "        pro.ad_codprodespelhotransf, ";
								sqlValidaMatPrima += "        prc.codprc ";
								sqlValidaMatPrima += "  From TPRPRC prc, ";
								sqlValidaMatPrima += "       TPRATV atv, ";
								sqlValidaMatPrima += "       TPRIATV iatv, ";
								sqlValidaMatPrima += "       TPRLMP lmp, ";
								sqlValidaMatPrima += "       TGFPRO pro ";
								sqlValidaMatPrima += " Where prc.codprc = "
										+ codPrcProprio + "  ";
								sqlValidaMatPrima += " and   prc.IDPROC in (SELECT MAX(IDPROC) IDPROC FROM TPRPRC WHERE CODPRC = prc.codprc) ";
								sqlValidaMatPrima += " and   atv.idproc = prc.idproc ";
								sqlValidaMatPrima += " and   iatv.idiproc = "
										+ idiProcProprio + " ";
								sqlValidaMatPrima += " and   iatv.idefx = atv.idefx ";
								sqlValidaMatPrima += " and   lmp.idefx = atv.idefx ";
								sqlValidaMatPrima += " and   lmp.codprodpa = "
										+ codProd + " ";
								sqlValidaMatPrima += " and   pro.codprod = lmp.codprodpa ";
								sqlValidaMatPrima += " Order by 1 desc ";
								queryValidaMatPrima
										.nativeSelect(sqlValidaMatPrima);

								while (queryValidaMatPrima.next()) {
									int codValProdMP = queryValidaMatPrima
											.getInt("codprodmp");
									int codValEspelho = queryValidaMatPrima
											.getInt("ad_codprodespelhotransf");
									if (codValProdMP != codValEspelho) {
										contexto.mostraErro("Produto Espelho - "
												+ codValEspelho
												+ ", Produto Matéria Prima do processo "
												+ codPrcProprio
												+ " - "
												+ codValProdMP
												+ ", Estao diferente procurar Fulano ou PCP para corrigir ");
									}
								}

								// An empty key means the remittance search returned no row.
								if ("".equals(chaveNFERef)) {
									contexto.mostraErro("Não foi localizado nota de remessa com saldo para o item: "
											+ codProdMP);
								}

								if (vlrUnitNotaRemessaOrigem.compareTo(BigDecimal.ZERO) <= 0) {
									contexto.mostraErro("Não foi localizado valor unitario maior que zero para o item: "
											+ codProdMP);
								}

								// Total is the origin unit price times the quantity, for example
								// 12.50 × 250 = 3125.00.
								BigDecimal vltTotLiq = vlrUnitNotaRemessaOrigem
										.multiply(qtdUsar);

								String observacao = "Ret.simb.merc.utiliz.proc.ind.rec atraves nfs.: "
										+ "Parte NF "
										+ numNotaRemessaOrigem
										+ " de "
										+ dataNotaRemessaOrigem
										+ "; "
										+ "ICMS DIFERIDO CONF. ART.688 DECRETO 24.569/97 - RICMS. A "
										+ "Chave de Acesso Nota Referenciada - " + chaveNFERef;
								// Inclui o Cabeçalho da Nota
								String nuNotaRet = skwServicoCompras
										.saveCabecalhoNota(null, numNota, "1",
												codTipoOper, dhTipOper,
												tipoMovimento, codParc,
												codParcDest, codTipVenda,
												dhTipVenda, codCencus, codNat,
												serieNota, chaveNFERef,
												new Long(1L),
												new BigDecimal("0.01"),
												new BigDecimal("0.01"),
												observacao, idiproc, "");

								tempoAnterior = skwServicoProducao
										.printLogDebug(tempoAnterior,
												"Incluindo Nota da TOP: "
														+ codTipoOper + " - "
														+ nuNotaRet);

								// Inclui o Item da Nota
								int codLocal = 201001;
								int qtdPeca = 1;
								if (codLocalRetSimb != null
										&& !"".equals(codLocalRetSimb)) {
									codLocal = Integer
											.parseInt(codLocalRetSimb);
								}

								String sequenciaNotaRet = skwServicoCompras
										.saveItensNota(1,
												Integer.parseInt(nuNotaRet),
												codProdMP.intValue(), qtdUsar,
												vltUnitLiq, vltTotLiq, qtdPeca,
												codLocal, controleRemessaOrigem);

								tempoAnterior = skwServicoProducao
										.printLogDebug(tempoAnterior,
												"Salvando itens Nota da TOP: "
														+ codTipoOper);

								// SalvarCompraVenda
								skwServicoCompras.saveCompraVendaVariosPedido(
										Integer.parseInt(nuNotaRet),
										sequenciaNotaRet,
										qtdUsar,
										Integer.parseInt(nuNotaRemessaOrigem),
										Integer.parseInt(sequenciaNotaOrigem));

								tempoAnterior = skwServicoProducao
										.printLogDebug(tempoAnterior,
												"Associando Nota da TOP: "
														+ codTipoOper);

							}

							// At least one flagged raw material is required, otherwise no symbolic
							// return was issued.
							if (!existeItemRetornoSimbolico) {
								contexto.mostraErro("Não foi encontrado itens com a marcação 'Retorno Simbólico de Materiais' na lista de materiais do processo produtivo '302' do produto "
										+ codProd);
							}

							// Verificar se a nota está autorizada para enviar
							// nota de remessa.
							String sqlRetornoSimbolico = " 	SELECT 	nunota ";
							sqlRetornoSimbolico += "  		FROM 	TGFCAB c ";
							sqlRetornoSimbolico += " 		WHERE 	c.idiproc = {IDIPROC} ";
							sqlRetornoSimbolico += "   			AND codemp = 1 ";
							sqlRetornoSimbolico += "   			AND c.codtipoper = {CODTIPOPER}";
							sqlRetornoSimbolico += "   			AND c.statusnota <> 'L' ";
							queryRetornoSimbolico.setParam("IDIPROC", idiproc);
							queryRetornoSimbolico.setParam("CODTIPOPER",
									codTipoOper);
							queryRetornoSimbolico
									.nativeSelect(sqlRetornoSimbolico);

							while (queryRetornoSimbolico.next()) {

								Long nuNotaRetSimb = new Long(
										queryRetornoSimbolico.getInt("nunota"));

								mensagemColeta += ", NF Retorno Simbólico(For para Roo): "
										+ nuNotaRetSimb;

								skwServicoProducao.confirmarNota(nuNotaRetSimb);

								tempoAnterior = skwServicoProducao
										.printLogDebug(tempoAnterior,
												"Confirmar Nota: "
														+ nuNotaRetSimb);

								// After confirmation the note must have status L. Its remittance
								// number decides whether a remittance note still has to be
								// generated.
								String sqlRetornoSimbolicoRem = " 	SELECT 	nurem ";
								sqlRetornoSimbolicoRem += "  		FROM 	TGFCAB c ";
								sqlRetornoSimbolicoRem += " 		WHERE 	c.NUNOTA = {NUNOTA} ";
								sqlRetornoSimbolicoRem += " 			AND c.idiproc = {IDIPROC} ";
								sqlRetornoSimbolicoRem += "   			AND codemp = 1 ";
								sqlRetornoSimbolicoRem += "   			AND c.codtipoper = {CODTIPOPER} ";
								sqlRetornoSimbolicoRem += "   			AND c.statusnota = 'L' ";
								queryRetornoSimbolicoRem.setParam("NUNOTA",
										nuNotaRetSimb);
								queryRetornoSimbolicoRem.setParam("CODTIPOPER",
										codTipoOper);
								queryRetornoSimbolicoRem.setParam("IDIPROC",
										idiproc);
								queryRetornoSimbolicoRem
										.nativeSelect(sqlRetornoSimbolicoRem);

								// Gera a nota de remessa quando ainda não existe
								while (queryRetornoSimbolicoRem.next()) {
									String nuNotaRem = queryRetornoSimbolicoRem
											.getString("nurem");
									// A non-empty remittance number means one already exists, so
									// generation is skipped for that row.
									if (!"".equals(nuNotaRem)
											&& nuNotaRem != null) {
										continue;
									}
									skwServicoProducao
											.gerarNotaRemessa(nuNotaRetSimb);
								}

								// Generates the lot for the confirmed note. The SEFAZ status is
								// then read, and anything other than A is reported.
								skwServicoProducao.gerarLote(nuNotaRetSimb);

								tempoAnterior = skwServicoProducao
										.printLogDebug(tempoAnterior,
												"Gerar Lote: " + nuNotaRetSimb);

								String sqlNoraRemessaFortaleza = " SELECT c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
								queryDadosNotaRemessaFortalezaParaRondonopolis
										.setParam("NUNOTA", nuNotaRetSimb);
								queryDadosNotaRemessaFortalezaParaRondonopolis
										.nativeSelect(sqlNoraRemessaFortaleza);
								String statusNfeRetSimb = "";

								while (queryDadosNotaRemessaFortalezaParaRondonopolis
										.next()) {
									statusNfeRetSimb = queryDadosNotaRemessaFortalezaParaRondonopolis
											.getString("statusnfe");
								}

								if (!"A".equals(statusNfeRetSimb)) {
									contexto.mostraErro("A Nota de Retorno Simbólico: "
											+ nuNotaRetSimb
											+ " de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado."
											+ codEmpresaNota);
								}
							}

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"4 - Gerar Remessa para Industrializacao TOP ["
													+ "729, 332" + "]");

							// Gera pedido Industrializacao
							String numNotaRet = "0";
							String tipoMovimentoSaida = "V";
							String tipoMovimentoEntrada = "C";

							String codParcSaida = codParcTerceiro;

							String codParcEntrada = "7";
							String codParcDestRet = "0";
							String codTipVendaRet = "1";

							// Entrada
							String codTipoOperEntrada = "";
							// Saida
							String codTipoOperSaida = "";
							// Saida Transferencia
							String codTipoOperTransfSaida = "";
							// Entrada Transferencia
							String codTipoOperTransfEntrada = "";

							// Entry company 3 gives TOPs 729 (sale), 332 (entry), 742 (transfer
							// out) and 307 (transfer in). Entry company 9 gives 735, 380, 702 and
							// 335. Any other value is reported.
							if (codEmpresaEntRoo == 3) {
								codTipoOperSaida = "729";
								codTipoOperEntrada = "332";
								codTipoOperTransfSaida = "742";
								codTipoOperTransfEntrada = "307";
							} else if (codEmpresaEntRoo == 9) {
								codTipoOperSaida = "735";
								codTipoOperEntrada = "380";
								codTipoOperTransfSaida = "702";
								codTipoOperTransfEntrada = "335";
							} else {
								contexto.mostraErro("TOP de Cobrança de Serviço não configurada para a empresa "
										+ codEmpresaNota);
							}

							// Tipo de Negocio
							String codTipoVendaEntrada = "353";
							String codTipoVendaSaida = "135";
							String codTipoVendaTransferencia = "137";

							String codCencusEntrada = "10216";
							String codCencusSaida = "10216";

							String codNatEntrada = "20103004";
							String codNatSaida = "20103004";

							String serieNotaRet = "1";

							String dhTipOperEntrada = "";
							String dhTipOperSaida = "";
							String dhTipOperTransfEntrada = "";
							String dhTipOperTransfSaida = "";

							String dhTipoVendaEntrada = "";
							String dhTipoVendaSaida = "";
							String dhTipoVendaTransferencia = "";

							BigDecimal vltUnitLiqEntrada = BigDecimal.ZERO;
							BigDecimal vltUnitLiqSaida = BigDecimal.ZERO;
							BigDecimal vltUnitLiqSaidaRooParaFor = BigDecimal.ZERO;
							int codProdServico = 0;

							// Reads three prices for the products of the third-party OP activity,
							// each from the latest price table of a given code that lists the
							// product. When no table exists, the -999999 fallback is passed to
							// SNK_GET_PRECO and the NVL turns a null result into 0. The query also
							// returns the latest change times of the four TOPs and three sale
							// types used in the headers.
							String sqlRetornoPAFortaleza = " SELECT lsp.codprodsp codprodservico, ";

							sqlRetornoPAFortaleza += " 			NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							sqlRetornoPAFortaleza += "                         FROM TGFTAB M, TGFEXC E ";
							sqlRetornoPAFortaleza += "                        WHERE E.NUTAB = M.NUTAB ";
							// The first price comes from table 101 for note companies 1 and 3, or
							// 105 for company 9. codEmpresaNota was set to 1 when the plant
							// company is 1, which gives table 101.
							if (codEmpresaNota == 1) {
								sqlRetornoPAFortaleza += "                      AND m.codtab = 101 ";
							} else if (codEmpresaNota == 3) {
								sqlRetornoPAFortaleza += "                      AND m.codtab = 101 ";
							} else if (codEmpresaNota == 9) {
								sqlRetornoPAFortaleza += "                      AND m.codtab = 105 ";
							} else {
								contexto.mostraErro("Não foi encontrado tabela de Serviço para a empresa "
										+ codEmpresaNota);
							}

							sqlRetornoPAFortaleza += "                          AND E.CODPROD = {CODPROD}), ";
							sqlRetornoPAFortaleza += "                       " + codProd + ", ";
							sqlRetornoPAFortaleza += "                       sysdate)	 ";
							sqlRetornoPAFortaleza += "        ), ";
							sqlRetornoPAFortaleza += "        0) TABELA_PRECO_PA, ";

							sqlRetornoPAFortaleza += "    NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							sqlRetornoPAFortaleza += "                         FROM TGFTAB M, TGFEXC E ";
							sqlRetornoPAFortaleza += "                        WHERE E.NUTAB = M.NUTAB ";
							sqlRetornoPAFortaleza += "                          AND m.codtab = 102 ";
							sqlRetornoPAFortaleza += "                          AND E.CODPROD = lsp.codprodsp), ";
							sqlRetornoPAFortaleza += "                       lsp.codprodsp, ";
							sqlRetornoPAFortaleza += "                       sysdate)		 ";
							sqlRetornoPAFortaleza += "        ), ";
							sqlRetornoPAFortaleza += "        0) TABELA_PRECO_SERVICO, ";

							sqlRetornoPAFortaleza += " 			NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							sqlRetornoPAFortaleza += "                         FROM TGFTAB M, TGFEXC E ";
							sqlRetornoPAFortaleza += "                        WHERE E.NUTAB = M.NUTAB ";
							sqlRetornoPAFortaleza += "                          AND m.codtab = 106 ";
							sqlRetornoPAFortaleza += "                          AND E.CODPROD = {CODPROD}), ";
							sqlRetornoPAFortaleza += "                       " + codProd + ", ";
							sqlRetornoPAFortaleza += "                       sysdate)	 ";
							sqlRetornoPAFortaleza += "        ), ";
							sqlRetornoPAFortaleza += "        0) TABELA_PRECO_PA_ROO_FOR, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(DHALTER) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftop ";
							sqlRetornoPAFortaleza += "      WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(DHALTER) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftop ";
							sqlRetornoPAFortaleza += "      WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(DHALTER) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftop ";
							sqlRetornoPAFortaleza += "      WHERE tgftop.codtipoper = {CODTOPTRANSFENTRADA}) dhAlterTopTransfEntrada, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(DHALTER) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftop ";
							sqlRetornoPAFortaleza += "      WHERE tgftop.codtipoper = {CODTOPTRANSFSAIDA}) dhAlterTopTransfSaida, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(dhalter) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftpv tpv ";
							sqlRetornoPAFortaleza += "      WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(dhalter) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftpv tpv ";
							sqlRetornoPAFortaleza += "      WHERE tpv.codtipvenda = {CODTIPVENDATRANSFERENCIA}) dhAlterTipVendaTransf, ";

							sqlRetornoPAFortaleza += "    (SELECT MAX(dhalter) DHALTER ";
							sqlRetornoPAFortaleza += "       FROM tgftpv tpv ";
							sqlRetornoPAFortaleza += "      WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada ";

							sqlRetornoPAFortaleza += "   FROM TPRLSP lsp, TPRIATV iatv, TPRATV atv, TPRIPA ipa ";
							sqlRetornoPAFortaleza += "  WHERE lsp.idefx = iatv.idefx ";
							sqlRetornoPAFortaleza += "    AND iatv.idefx = atv.idefx ";
							sqlRetornoPAFortaleza += "    AND iatv.idiproc = {IDIPROC} ";
							sqlRetornoPAFortaleza += "    AND ipa.idiproc = iatv.idiproc ";
							sqlRetornoPAFortaleza += "    AND ipa.codprodpa = {CODPROD} ";
							sqlRetornoPAFortaleza += "   AND lsp.codprodpa = ipa.codprodpa ";

							queryRetornoPA.setParam("CODPROD", codProd);
							queryRetornoPA.setParam("IDIPROC", idiproc);

							queryRetornoPA.setParam("CODTOPENTRADA",
									codTipoOperEntrada);
							queryRetornoPA.setParam("CODTOPSAIDA",
									codTipoOperSaida);
							queryRetornoPA.setParam("CODTOPTRANSFENTRADA",
									codTipoOperTransfEntrada);
							queryRetornoPA.setParam("CODTOPTRANSFSAIDA",
									codTipoOperTransfSaida);

							queryRetornoPA.setParam("CODTIPVENDAENTRADA",
									codTipoVendaEntrada);
							queryRetornoPA.setParam("CODTIPVENDASAIDA",
									codTipoVendaSaida);
							queryRetornoPA.setParam(
									"CODTIPVENDATRANSFERENCIA",
									codTipoVendaTransferencia);

							queryRetornoPA.nativeSelect(sqlRetornoPAFortaleza);

							// One row per service product of the activity; each row overwrites the
							// last, so the last service product read supplies the prices and
							// codProdServico.
							while (queryRetornoPA.next()) {

								dhTipOperEntrada = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTopEntrada"));
								dhTipOperSaida = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTopSaida"));
								dhTipOperTransfEntrada = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTopTransfEntrada"));
								dhTipOperTransfSaida = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTopTransfSaida"));
								dhTipoVendaEntrada = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTipVendaEntrada"));
								dhTipoVendaTransferencia = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTipVendaTransf"));
								dhTipoVendaSaida = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTipVendaSaida"));

								vltUnitLiqSaida = queryRetornoPA
										.getBigDecimal("TABELA_PRECO_PA");
								vltUnitLiqSaidaRooParaFor = queryRetornoPA
										.getBigDecimal("TABELA_PRECO_PA_ROO_FOR");
								codProdServico = queryRetornoPA
										.getInt("codprodservico");

								dhTipOperEntrada = formatter2
										.format(queryRetornoPA
												.getDate("dhAlterTopEntrada"));

							}

							// Both prices must be positive. A product missing from the price
							// tables comes back as 0 through the NVL.
							if (vltUnitLiqSaida.doubleValue() <= 0) {
								contexto.mostraErro("O produto "
										+ codProd
										+ " não foi localizado tabela de preço(101) para gerar a nota de retorno de Fortaleza para Rondonópolis."
										+ codEmpresaNota);
							}
							if (vltUnitLiqSaidaRooParaFor.doubleValue() <= 0) {
								contexto.mostraErro("O produto "
										+ codProd
										+ " não foi localizado tabela de preço(106) para gerar a nota de retorno de Rondonópolis para Fortaleza."
										+ codEmpresaNota);
							}

							// Nota faturamento PA FORTALEZA para RONDONOPOLIS
							nuNotaRetSaidaForParaRooPA = skwServicoCompras
									.saveCabecalhoNota(null, numNotaRet,
											"1", codTipoOperSaida,
											dhTipOperSaida,
											tipoMovimentoSaida, codParcSaida,
											codParcDestRet,
											codTipoVendaSaida,
											dhTipoVendaSaida, codCencusSaida,
											codNatSaida, serieNotaRet, "",
											new Long(1L), new BigDecimal(
													"0.01"), new BigDecimal(
													"0.01"), "", idiproc,
											"");

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Cabeçalho Nota da TOP: "
													+ codTipoOperSaida
													+ " - "
													+ nuNotaRetSaidaForParaRooPA);

							// item da Nota PA FORTALEZA para Rondonopolis
							int codLocalSaida = new Long(codLocalOrig)
									.intValue();
							int qtdPecaSaida = 1;
							BigDecimal vltTotLiqSaida = vltUnitLiqSaida
									.multiply(qtdPesoLiquidoAssociado);
							skwServicoCompras.saveItensNota(1,
									Integer.parseInt(nuNotaRetSaidaForParaRooPA),
									codProd, qtdPesoLiquidoAssociado,
									vltUnitLiqSaida, vltTotLiqSaida,
									qtdPecaSaida, codLocalSaida, nroLote);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Itens Nota da TOP: "
													+ codTipoOperSaida);

							// Confirmar Nota Saida PA FORTALEZA para
							// Rondonopolis
							skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaForParaRooPA));

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Confirmar Nota: "
													+ nuNotaRetSaidaForParaRooPA);

							mensagemColeta += ", NF Saida PA(Fio)(For para Roo): "
									+ nuNotaRetSaidaForParaRooPA;

							// Pegar Chave da Nota PA FORTALEZA para RONDONOPOLIS
							String sqlNotaPAFortaleza = " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
							queryDadosNFPASaida.setParam("NUNOTA",
									nuNotaRetSaidaForParaRooPA);
							queryDadosNFPASaida
									.nativeSelect(sqlNotaPAFortaleza);
							String chaveNFSaida = "";
							String numNotaSaida = "";
							String statusNfe = "";

							while (queryDadosNFPASaida.next()) {
								chaveNFSaida = queryDadosNFPASaida
										.getString("chavenfe");
								numNotaSaida = queryDadosNFPASaida
										.getString("NUMNOTA");
								statusNfe = queryDadosNFPASaida
										.getString("statusnfe");
							}

							if (!"A".equals(statusNfe)) {
								contexto.mostraErro("A Nota de Saída: "
										+ nuNotaRetSaidaForParaRooPA
										+ " de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado."
										+ codEmpresaNota);
							}

							// Nota de Entrada Serviço Em RONDONOPOLIS de PA
							// FORTALEZA
							String nuNotaRetEntradaRooDeForPA = skwServicoCompras
									.saveCabecalhoNota(null, numNotaSaida,
											String.valueOf(codEmpresaEntRoo),
											codTipoOperEntrada,
											dhTipOperEntrada,
											tipoMovimentoEntrada,
											codParcEntrada, codParcDestRet,
											codTipoVendaEntrada,
											dhTipoVendaEntrada,
											codCencusEntrada, codNatEntrada,
											serieNotaRet, chaveNFSaida,
											new Long(1L), new BigDecimal(
													"0.01"), new BigDecimal(
													"0.01"), "", idiproc,
											"");

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Cabeçalho Nota da TOP: "
													+ codTipoOperEntrada
													+ " - "
													+ nuNotaRetEntradaRooDeForPA);

							// item da Nota de entrada serviço RONDONOPOLIS
							// de PA FORTALEZA
							int codLocalEntrada = new Long(codLocalOrig)
									.intValue();
							int qtdPecaEntrada = 1;

							vltUnitLiqEntrada = vltUnitLiqSaida;

							BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada
									.multiply(qtdPesoLiquidoAssociado);

							skwServicoCompras.saveItensNota(codEmpresaEntRoo,
									Integer.parseInt(nuNotaRetEntradaRooDeForPA),
									codProdServico, qtdPesoLiquidoAssociado,
									vltUnitLiqEntrada, vltTotLiqEntrada,
									qtdPecaEntrada, codLocalEntrada,
									nroLote);

							// Update no Requisicao com a OP de retorno
							String sqlUpdReqCol = " 	UPDATE 	AD_REQCOLETADA ";
							sqlUpdReqCol += "			SET 	IDIPROCRETORNOMALHARIA = "
									+ idiproc;
							sqlUpdReqCol += " 			WHERE 	IDREQCOL = " + idReqCol;

							// Atualizo a requisição
							EnviromentUtils
									.updateQueryConnection(sqlUpdReqCol);

							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"5 - Apontar OP de Terceiro - "
													+ idiproc);

							// Apontamento do OP de Terceiro
							BigDecimal qtdBoa = qtdPesoLiquidoAssociado;
							BigDecimal qtdRuim = BigDecimal.ZERO;
							String nuApo = null;

							nuApo = skwServicoProducao.criarApontamento(
									idiatv, new Long(codProd), nroLote,
									qtdBoa, qtdRuim, null);

							// Conclui o Apontamento
							skwServicoProducao.confirmarApontamentoPA(
									new Long(nuApo), idiatv, false, false, true,
									true, true, true);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"5 - Confirmar Apontamento " + nuApo);

							// Confirma NF-e de entrada SERVIÇO RONDONOPOLIS
							// Entrada PA Depois do Apontamento de Terceiro
							skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaRooDeForPA));

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Confirmar Nota: "
													+ nuNotaRetEntradaRooDeForPA);

							mensagemColeta += ", NF Entrada Serviço(Em Roo de For): "
									+ nuNotaRetEntradaRooDeForPA;

							// Finaliza Atividade Instancia
							skwServicoProducao.finalizarInstanciaAtividades(
									idiatv, idefx, idiproc);

							// SESSAO PROPRIO
							tempoAnterior = skwServicoProducao
									.printLogDebug(
											tempoAnterior,
											"6 - Gerar NF-e de Retorno PA para Rondonopolis TOP"
													+ "[742, 307] ");

							// Nota de transferência PA RONDONOPOLIS para
							// FORTALEZA
							nuNotaRetSaidaRooParaForPA = skwServicoCompras
									.saveCabecalhoNota(null, numNotaRet,
											String.valueOf(codEmpresaTrf),
											codTipoOperTransfSaida,
											dhTipOperTransfSaida,
											tipoMovimentoSaida, "7",
											codParcDestRet,
											codTipoVendaTransferencia,
											dhTipoVendaTransferencia,
											"10407", "10101001",
											serieNotaRet, "", new Long(1L),
											new BigDecimal("0.01"),
											new BigDecimal("0.01"), "",
											idiproc, "");

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Cabeçalho Nota da TOP: "
													+ codTipoOperSaida
													+ " - "
													+ nuNotaRetSaidaRooParaForPA);

							// item da Nota PA Rondonopolis para Fortaleza
							BigDecimal vltTotLiqSaidaRooParaFor = vltUnitLiqSaidaRooParaFor
									.multiply(qtdPesoLiquidoAssociado);

							// The returned item sequence ties each volume to this note item in
							// AD_TGFCABITEAVO below.
							String sequenciaNotaSaidaTransfRet = skwServicoCompras.saveItensNota(codEmpresaTrf, Integer.parseInt(nuNotaRetSaidaRooParaForPA),
									codProd, qtdPesoLiquidoAssociado,
									vltUnitLiqSaidaRooParaFor, vltTotLiqSaidaRooParaFor,
									qtdPecaSaida, codLocalOrig, nroLote);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Itens Nota da TOP: "
													+ codTipoOperTransfSaida);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Confirmar Nota: "
													+ nuNotaRetSaidaRooParaForPA);

							mensagemColeta += ", NF Transferência PA(Fio)(Roo para For): "
									+ nuNotaRetSaidaRooParaForPA;

							// Writes the return movements for each volume, counting from the
							// sequence read before reservation. Sequence plus 3 gets status 3 and
							// sequence plus 4 gets status 1, both at the destination location and
							// tagged with the transfer note. For example, stored sequence 4 is
							// followed by reserved rows 5 and 6, then these rows 7 and 8.
							for (Object[] objApontamento : listApontamentoVolumesAssociados) {
								int idAvo = Integer
										.parseInt(objApontamento[0]
												.toString());
								String codLocend = (String) objApontamento[2];
								int sequenciaAtualEmbalagem = Integer
										.parseInt(objApontamento[3]
												.toString());

								sequenciaAtualEmbalagem += 3;
								String idStaParaAtualizar = "3";

								String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, "
										+ "CODEMP, CODLOCAL, CODLOCEND, NUNOTA, USUARIOULTALTERACAO, DATAULTALTERACAO) values ("
										+ idAvo
										+ ", "
										+ sequenciaAtualEmbalagem
										+ ", "
										+ idStaParaAtualizar
										+ ", sysdate "
										+ ", "
										+ codEmp
										+ ", "
										+ codLocalDest
										+ ", "
										+ codLocend
										+ ", "
										+ nuNotaRetSaidaRooParaForPA
										+ ", "
										+ usuLogado
										+ ", sysdate )";

								EnviromentUtils
										.updateQueryConnection(sqlInsertTprAvoMov);
								sqlInsertTprAvoMov = "";

								sequenciaAtualEmbalagem++;
								idStaParaAtualizar = "1";
								sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, "
										+ "CODEMP, CODLOCAL, CODLOCEND, NUNOTA, USUARIOULTALTERACAO, DATAULTALTERACAO) values ("
										+ idAvo
										+ ", "
										+ sequenciaAtualEmbalagem
										+ ", "
										+ idStaParaAtualizar
										+ ", sysdate "
										+ ", "
										+ codEmp
										+ ", "
										+ codLocalDest
										+ ", "
										+ codLocend
										+ ", "
										+ nuNotaRetSaidaRooParaForPA
										+ ", "
										+ usuLogado
										+ ", sysdate )";

								EnviromentUtils
										.updateQueryConnection(sqlInsertTprAvoMov);

								String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values ("
										+ nuNotaRetSaidaRooParaForPA
										+ ", "
										+ sequenciaNotaSaidaTransfRet
										+ ", "
										+ idAvo
										+ ")  ";
								EnviromentUtils
										.updateQueryConnection(sqlInsertTgfCabIteAvo);

							}

							// Confirmar Nota Saida PA Rondonopolis para
							// Fortaleza
							skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaRooParaForPA));
							skwServicoProducao.gerarLote(new Long(nuNotaRetSaidaRooParaForPA));

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Lote Nota: "
													+ nuNotaRetSaidaRooParaForPA);

							// Pegar Chave da Nota PA RONDONOPOLIS para FORTALEZA
							String sqlNotaPARoo = " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
							queryDadosNFPASaidaTransferencia.setParam(
									"NUNOTA", nuNotaRetSaidaRooParaForPA);
							queryDadosNFPASaidaTransferencia
									.nativeSelect(sqlNotaPARoo);
							String chaveNFSaidaTransf = "";
							String numNotaSaidaTransf = "";
							String statusNfeTransf = "";

							while (queryDadosNFPASaidaTransferencia.next()) {
								chaveNFSaidaTransf = queryDadosNFPASaidaTransferencia
										.getString("chavenfe");
								numNotaSaidaTransf = queryDadosNFPASaidaTransferencia
										.getString("NUMNOTA");
								statusNfeTransf = queryDadosNFPASaidaTransferencia
										.getString("statusnfe");
							}

							if (!"A".equals(statusNfeTransf)) {

								contexto.mostraErro("A Nota de Saída: "
										+ nuNotaRetSaidaRooParaForPA
										+ " de Rondonópolis para Fortaleza não está autorizada na SEFAZ. O processo foi abortado."
										+ codEmpresaNota);
							}

							// Verifica Parceiro da Empresa
							String codParcEntradaRoo = null;
							if (codEmpresaTrf == 3) {
								// Parceiro
								codParcEntradaRoo = "2909";
							} else if (codEmpresaTrf == 9) {
								// Parceiro
								codParcEntradaRoo = "6149";
							}

							// Entrada MP Espelho EM FORTALEZA DE RONDONOPOLIS
							String nuNotaRetEntradaForDeRooPA = skwServicoCompras
									.saveCabecalhoNota(null, numNotaSaidaTransf,
											String.valueOf(codEmp),
											codTipoOperTransfEntrada,
											dhTipOperTransfEntrada,
											tipoMovimentoEntrada,
											codParcEntradaRoo, codParcDestRet,
											codTipoVendaTransferencia,
											dhTipoVendaTransferencia,
											"10407", "20103004", serieNotaRet,
											chaveNFSaidaTransf, new Long(1L),
											new BigDecimal("0.01"),
											new BigDecimal("0.01"), "",
											idiproc, "");

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Cabeçalho Nota da TOP: "
													+ codTipoOperTransfEntrada);

							// item da Nota de entrada EM FORTALEZA DE
							// RONDONOPOLIS
							vltUnitLiqEntrada = vltUnitLiqSaidaRooParaFor;

							String sequenciaNotaEntradaTransfRet = skwServicoCompras.saveItensNota(codEmp,
									Integer.parseInt(nuNotaRetEntradaForDeRooPA),
									codProdEspelho, qtdPesoLiquidoAssociado,
									vltUnitLiqEntrada, vltTotLiqSaidaRooParaFor,
									qtdPecaEntrada, codLocalDest,
									nroLoteProprio);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Gerar Itens Nota da TOP: "
													+ codTipoOperTransfEntrada
													+ " - "
													+ sequenciaNotaEntradaTransfRet);

							// Confirma NF-e de entrada EM FORTALEZA DE
							// RONDONOPOLIS
							skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaForDeRooPA));

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Confirmar Nota: "
													+ nuNotaRetEntradaForDeRooPA);

							mensagemColeta += ", NF Entrada MP espelho(Em For de Roo): "
									+ nuNotaRetEntradaForDeRooPA;

							// Apontamento do PA proprio
							qtdBoa = qtdPesoLiquidoAssociado;
							qtdRuim = BigDecimal.ZERO;

							String nuApoProprio = skwServicoProducao
									.criarApontamento(idiatvProprio,
											new Long(codProd), nroLoteProprio,
											qtdBoa, qtdRuim, null);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"7 - Apontar PA - Proprio");

							// Conclui o Apontamento do PA proprio
							skwServicoProducao.confirmarApontamentoPA(
									new Long(nuApoProprio), idiatvProprio,
									false, false, true, true, true, true);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"7 - Confirmar Apontamento Proprio");

							skwServicoProducao
									.finalizarInstanciaAtividades(
											idiatvProprio, idefxProprio,
											idiProcProprio);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Update na lote caixas ");

							// Atualiza o lote das caixas da requisição
							String updateAvo = " UPDATE TPRAVO avo Set avo.NROLOTE = '"
									+ literalSql(nroLoteProprio)
									+ "', avo.CONTROLE = '"
									+ literalSql(nroLoteProprio)
									+ "' Where avo.ID IN(Select req.idavo From AD_AVOREQ req Where req.idreqcol = "
									+ idReqCol + " )";

							EnviromentUtils.updateQueryConnection(updateAvo);

							// associa as notas da OP de terceiro as
							// movimentações acessórias da atividade
							String sqlMovimentacoesAcessorias = "	INSERT INTO TPRROPE ";
							sqlMovimentacoesAcessorias += "							(IDIATV, ";
							sqlMovimentacoesAcessorias += "							SEQROPE, ";
							sqlMovimentacoesAcessorias += "							IDEFX, ";
							sqlMovimentacoesAcessorias += "							SEQOPER, ";
							sqlMovimentacoesAcessorias += "							CODPRODPA, ";
							sqlMovimentacoesAcessorias += "							CONTROLEPA, ";
							sqlMovimentacoesAcessorias += "							QTDBASE, ";
							sqlMovimentacoesAcessorias += "							STATUSEXEC, ";
							sqlMovimentacoesAcessorias += "							NUNOTA, ";
							sqlMovimentacoesAcessorias += "							NUAPO, ";
							sqlMovimentacoesAcessorias += "							TIPOOPER, ";
							sqlMovimentacoesAcessorias += "							CODUSU) ";
							sqlMovimentacoesAcessorias += "						(SELECT ";
							sqlMovimentacoesAcessorias += "							" + idiatv + " IDIATV, ";
							sqlMovimentacoesAcessorias += "							( SELECT MAX(SEQROPE) FROM TPRROPE o where o.idiatv = "
									+ idiatv + ") + rownum SEQROPE, ";
							sqlMovimentacoesAcessorias += "								oest.idefx IDEFX, ";
							sqlMovimentacoesAcessorias += "								oest.seqoper, ";
							sqlMovimentacoesAcessorias += "								i.codprod, ";
							sqlMovimentacoesAcessorias += "								i.controle, ";
							sqlMovimentacoesAcessorias += "								i.qtdneg, ";
							sqlMovimentacoesAcessorias += "								'N' STATUSEXEC, ";
							sqlMovimentacoesAcessorias += "								c.nunota, ";
							sqlMovimentacoesAcessorias += "								" + nuApo + " nuapo, ";
							sqlMovimentacoesAcessorias += "								'A' tipooper, ";
							sqlMovimentacoesAcessorias += "								0 codusu      ";
							sqlMovimentacoesAcessorias += "						   FROM TGFCAB c, TGFITE i, TPROEST oest ";
							sqlMovimentacoesAcessorias += "						   WHERE c.idiproc = "
									+ idiproc;
							sqlMovimentacoesAcessorias += "						     AND c.codtipoper IN (411, 419, 330, 379, 729, 735, 332, 380, 742, 702, 307, 335) ";
							sqlMovimentacoesAcessorias += "						     AND c.nunota = i.nunota ";
							sqlMovimentacoesAcessorias += "						     AND oest.idefx = " + idefx;
							sqlMovimentacoesAcessorias += "						     AND oest.codtipoper = c.codtipoper ";
							sqlMovimentacoesAcessorias += "						     AND NOT EXISTS ";
							sqlMovimentacoesAcessorias += "						   ( SELECT 'X' FROM TPRROPE o WHERE o.nunota = c.nunota)) ";

							System.out.println(sqlMovimentacoesAcessorias);
							EnviromentUtils
									.updateQueryConnection(sqlMovimentacoesAcessorias);

							tempoAnterior = skwServicoProducao
									.printLogDebug(tempoAnterior,
											"Update na TPRROPE para associar a OP aos Notas relacionadas ");

							// Update no Requisicao para Finalizar
							String sqlUpdReqCol2 = " 	UPDATE 	AD_REQCOLETADA ";
							sqlUpdReqCol2 += "			SET IDIPROCRETORNOMALHARIA =  "
									+ idiproc + ", ";
							sqlUpdReqCol2 += " 			 	DATA_RETORNO_MALHARIA = sysdate, ";
							sqlUpdReqCol2 += " 			 	CODUSURETORNOMALHARIA = " + usuLogado
									+ ", ";
							sqlUpdReqCol2 += " 			 	STATUS = 'CON' ";
							sqlUpdReqCol2 += " 			WHERE 	IDREQCOL = " + idReqCol
									+ " ";

							System.out.println(sqlUpdReqCol2);
							// Atualizo a requisição
							EnviromentUtils
									.updateQueryConnection(sqlUpdReqCol2);

							// Retorno o Processo para o Padrao
							String UpdProcesso2 = " UPDATE TPRPRC prc SET PADRAO = 'N', USALOTECURINGA = 'S' Where CODPRC = "
									+ codPrcProprio
									+ " AND prc.IDPROC IN(Select max(IDPROC) From TPRPRC p where p.CODPRC = "
									+ codPrcProprio + " ) ";
							EnviromentUtils.updateQueryConnection(UpdProcesso2);
							codPrcPadraoAberto = 0;

							// Moves on to the next result row of the requisition query.
							continue;
						}

						contexto.mostraErro(" Este tipo de Requisição, nao pode ser usado nesta ação [ AcaoRetornoFioVenda ] "
								+ idReqCol);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new Exception(ex.getMessage());
				}
			}

			// Reached only when every row finished, so the summary covers all processed rows.
			mensagem.append("Operação realizada com sucesso. "
					+ mensagemColeta);
			System.out
					.println("/*************** Fim - AcaoRetornoFioVenda *****************/");
			skwServicoProducao.printLogDebug(tempoInicio, "Tempo Total: ");
		} catch (Exception ex) {

			mensagem.append(ex.getMessage());

			if (codPrcPadraoAberto != 0) {
				EnviromentUtils.updateQueryConnection(" UPDATE TPRPRC prc SET PADRAO = 'N', USALOTECURINGA = 'S' Where CODPRC = "
						+ codPrcPadraoAberto
						+ " AND prc.IDPROC IN(Select max(IDPROC) From TPRPRC p where p.CODPRC = "
						+ codPrcPadraoAberto + " ) ");
			}

			// Deletes status 2 and 3 movement rows of the requisition's volumes tagged 0 (the
			// reservation rows) or tagged with either transfer-direction note number. The status 1
			// row written after the transfer is not matched.
			String deleteMov = " DELETE AD_TPRAVOMOV mov Where mov.IDSTA IN(2,3) AND mov.NUNOTA in(0, "
					+ nuNotaRetSaidaForParaRooPA
					+ ", "
					+ nuNotaRetSaidaRooParaForPA
					+ ") AND mov.ID IN(Select req.idavo From AD_AVOREQ req Where req.idreqcol = "
					+ idReqCol + " )";
			EnviromentUtils.updateQueryConnection(deleteMov);

			// Sets each volume's current sequence to the highest row left after the delete, for
			// example rows 1 to 6 with 5 and 6 deleted give 4. It also writes codProd back.
			String updateAvo = " UPDATE TPRAVO avo";
			updateAvo += " Set CODPROD = " + codProd;
			updateAvo += ", avo.AD_SEQUENCIAATUAL = (Select max(SEQUENCIA) From AD_TPRAVOMOV m Where m.ID = avo.ID) ";
			updateAvo += " Where avo.ID IN(Select req.idavo From AD_AVOREQ req Where req.idreqcol = "
					+ idReqCol + " )";

			EnviromentUtils.updateQueryConnection(updateAvo);

			// Update no Requisicao para Rejeitar
			String sqlUpdReqCol = " 	UPDATE 	AD_REQCOLETADA ";
			sqlUpdReqCol += "			SET IDIPROCRETORNOMALHARIA =  "
					+ idiproc + ", ";
			sqlUpdReqCol += " 			 	DATA_RETORNO_MALHARIA = sysdate, ";
			sqlUpdReqCol += " 			 	CODUSURETORNOMALHARIA = " + usuLogado
					+ ", ";
			sqlUpdReqCol += " 			 	STATUS = 'REJ' ";
			sqlUpdReqCol += " 			WHERE 	IDREQCOL = " + idReqCol
					+ " ";

			// Atualizo a requisição
			EnviromentUtils.updateQueryConnection(sqlUpdReqCol);

			// Cancelar Tudo, Cancelar Nota, Inutilizar, Cancelar OP
			if (idproc != null && idiproc != null) {
				if (novoProcesso) {
					String sqlNotaParaExcluir = " 	SELECT 	nunota ";
					sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
					sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaExcluir += "   		    AND codemp = 1 ";
					sqlNotaParaExcluir += "   		    AND CODTIPOPER = 1401 ";
					queryNotaParaExcluir.setParam("IDIPROC", idiProcProprio);
					queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);

					while (queryNotaParaExcluir.next()) {
						Long nuNotaAssociada = new Long(
								queryNotaParaExcluir.getInt("nunota"));
						skwServicoProducao.excluirNotas(nuNotaAssociada);
					}
					queryNotaParaExcluir.close();

					skwServicoProducao
							.retornarColetaEstoqueRondonopolis(null, idiproc, idproc);

				} else {
					// Deletes unnumbered notes, cancels authorized notes and the notes in TGFVAR
					// derived from them, and records number skips for denied ones. Both OPs are
					// then cancelled through the service.
					String sqlNotaParaExcluir = " 	SELECT 	nunota ";
					sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
					sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaExcluir += "   		    AND codemp IN(1,3,9) ";
					sqlNotaParaExcluir += "   		    AND NUMNOTA IS NULL ";

					queryNotaParaExcluir.setParam("IDIPROC", idiproc);
					queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
					while (queryNotaParaExcluir.next()) {
						Long nuNotaAssociada = new Long(
								queryNotaParaExcluir.getInt("nunota"));
						skwServicoProducao.excluirNotas(nuNotaAssociada);
					}
					queryNotaParaExcluir.close();

					String sqlNotaParaCancelar = " 	SELECT 	nunota ";
					sqlNotaParaCancelar += "  		FROM 	TGFCAB c ";
					sqlNotaParaCancelar += " 		WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaCancelar += "   		    AND codemp IN(1,3,9) ";
					sqlNotaParaCancelar += "			AND c.statusnfe = 'A' ";
					sqlNotaParaCancelar += "		UNION  ";
					sqlNotaParaCancelar += "		SELECT c.NUNOTA ";
					sqlNotaParaCancelar += "		FROM TGFVAR var, TGFCAB c ";
					sqlNotaParaCancelar += "		WHERE var.nunotaorig IN(SELECT NUNOTA FROM TGFCAB WHERE idiproc = {IDIPROC})";
					sqlNotaParaCancelar += "		 AND c.nunota=var.nunota ";
					sqlNotaParaCancelar += "		 AND codemp = 1  ";
					sqlNotaParaCancelar += "		 AND c.statusnfe = 'A' ";

					queryNotaParaCancelar.setParam("IDIPROC", idiproc);
					queryNotaParaCancelar.nativeSelect(sqlNotaParaCancelar);

					while (queryNotaParaCancelar.next()) {
						Long nuNotaCancelar = new Long(
								queryNotaParaCancelar.getInt("nunota"));
						skwServicoProducao
								.cancelarNota(nuNotaCancelar,
										"Cancelamento automatico processo beneficiamento");
					}
					queryNotaParaCancelar.close();

					String sqlNotaParaInutilizar = " SELECT 	nunota, codemp, serienota, numnota ";
					sqlNotaParaInutilizar += "  		FROM 	TGFCAB c ";
					sqlNotaParaInutilizar += " 			WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaInutilizar += "   		    AND codemp IN(1,3,9) ";
					sqlNotaParaInutilizar += "				AND c.statusnfe = 'V' ";

					queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
					queryNotaParaInutilizar
							.nativeSelect(sqlNotaParaInutilizar);
					while (queryNotaParaInutilizar.next()) {
						Long codemp = new Long(queryNotaParaInutilizar
								.getInt("codemp"));
						String modeloNota = "55";
						String serieNota = queryNotaParaInutilizar
								.getString("serienota");
						Long numNota = new Long(queryNotaParaInutilizar
								.getInt("numnota"));

						skwServicoProducao
								.gerarInutilizacaoDeNumeracaoNFE(codemp,
										modeloNota, serieNota, numNota,
										"Cancelamento automatico processo beneficiamento");

					}
					queryNotaParaInutilizar.close();

					if (idproc != null && idiproc != null) {
						skwServicoProducao.cancelarOrdens(idproc,
								idiproc);
					}

					if (idprocProprio != null && idiProcProprio != null) {
						skwServicoProducao.cancelarOrdens(idprocProprio,
								idiProcProprio);
					}

					String sqlNotaParaInutilizarErro = " SELECT 	nunota, codemp, serienota, numnota ";
					sqlNotaParaInutilizarErro += "  		FROM 	TGFCAB c ";
					sqlNotaParaInutilizarErro += " 			WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaInutilizarErro += "   		    AND c.codemp IN(1,3,9) ";
					sqlNotaParaInutilizarErro += "				AND c.CODTIPOPER IN(411,419,729,742,735) ";
					sqlNotaParaInutilizarErro += "				AND c.STATUSNFE IS NULL ";
					sqlNotaParaInutilizarErro += "				AND c.NUMNOTA = 0 ";
					queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
					queryNotaParaInutilizar
							.nativeSelect(sqlNotaParaInutilizarErro);

					while (queryNotaParaInutilizarErro.next()) {

						Long codemp = new Long(queryNotaParaInutilizarErro
								.getInt("codemp"));
						String modeloNota = "55";
						String serieNota = queryNotaParaInutilizarErro
								.getString("serienota");
						Long numNota = new Long(queryNotaParaInutilizarErro
								.getInt("numnota"));

						skwServicoProducao
								.gerarInutilizacaoDeNumeracaoNFE(codemp,
										modeloNota, serieNota, numNota,
										"Cancelamento automatico processo beneficiamento");
					}
					queryNotaParaInutilizarErro.close();

				}

			} else {

				// When the third-party ids are missing but the own OP exists, its 1401 notes are
				// deleted and both instances are set to 'C' directly, but only those in status F
				// or A.
				if (idprocProprio != null && idiProcProprio != null) {
					String sqlNotaParaExcluir = " 	SELECT 	nunota ";
					sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
					sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
					sqlNotaParaExcluir += "   		    AND codemp IN(1,3,9) ";
					sqlNotaParaExcluir += "   		    AND CODTIPOPER = 1401 ";
					queryNotaParaExcluir.setParam("IDIPROC", idiProcProprio);
					queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);

					while (queryNotaParaExcluir.next()) {
						Long nuNotaAssociada = new Long(
								queryNotaParaExcluir.getInt("nunota"));
						skwServicoProducao.excluirNotas(nuNotaAssociada);
					}
					queryNotaParaExcluir.close();

					String sqlCancelarOP = " UPDATE TPRIPROC iproc ";
					sqlCancelarOP += " SET iproc.STATUSPROC = 'C' ";
					sqlCancelarOP += " WHERE iproc.STATUSPROC in('F','A') ";
					sqlCancelarOP += " AND iproc.IDIPROC in(" + idiproc + ", "
							+ idiProcProprio + ") ";

					EnviromentUtils.updateQueryConnection(sqlCancelarOP);

				}

			}

		} finally {

			// The message is set before the cleanup below, so failures in that cleanup do not
			// change what the user sees.
			contexto.setMensagemRetorno(mensagem.toString());

			queryRequisicao.close();

			queryItemProcessoProdutivo.close();
			queryItemProcessoProdutivoProprio.close();
			queryItemEstoqueDeTerceiro.close();

			queryEmbalagemDisponivel.close();
			queryIdProc.close();
			queryAtividade.close();
			queryItensParaRetornoSimbolico.close();
			queryItensParaRetornoSimbolicoRelacionados.close();
			queryRetornoSimbolico.close();

			queryRetornoSimbolicoRem.close();
			queryDadosNotaRemessaFortalezaParaRondonopolis.close();

			queryRetornoPA.close();
			queryIdProcProprio.close();
			queryAtividadeProprio.close();

			queryDadosNFPASaidaTransferencia.close();
			queryItemEspelho.close();

			queryIproc.close();
			queryIprocProprio.close();
			queryValidaProcProprio.close();

			queryNotasExcluidas.close();
			queryValidaMatPrima.close();

			// Positive only when a row read in this run was already in 'REJ'. Its stored
			// third-party instance is looked up again, and the instance numbered one above is read
			// as the own OP, for example 1500 then 1501.
			if (idprocExcluir > 0) {

				// Descubro os IDs necessários pelo processo produtivo passado
				String sqlIproc = " SELECT iproc.IDIPROC, ";
				sqlIproc += "  		       iproc.IDPROC, ";
				sqlIproc += "  		       iproc.STATUSPROC, ";
				sqlIproc += "  		       iproc.NROLOTE ";
				sqlIproc += "  		FROM TPRIPROC iproc ";
				sqlIproc += " 		WHERE iproc.idiproc = {IDIPROC} ";

				queryIproc.setParam("IDIPROC", idprocExcluir);
				queryIproc.nativeSelect(sqlIproc);

				while (queryIproc.next()) {
					// Overwrites the ids of the current run with those of the rejected
					// requisition. The reopen block below then lists notes by these values.
					idiproc = new Long(queryIproc.getInt("IDIPROC"));
					idproc = new Long(queryIproc.getInt("IDPROC"));
				}

				queryIproc.close();

				int idprocExcluirProprio = idprocExcluir + 1;
				String sqlIprocProprio = " SELECT iproc.IDIPROC, ";
				sqlIprocProprio += "  		       iproc.IDPROC, ";
				sqlIprocProprio += "  		       iproc.STATUSPROC, ";
				sqlIprocProprio += "  		       iproc.NROLOTE ";
				sqlIprocProprio += "  		FROM TPRIPROC iproc ";
				sqlIprocProprio += " 		WHERE iproc.idiproc = {IDIPROC} ";

				queryIprocProprio.setParam("IDIPROC", idprocExcluirProprio);
				queryIprocProprio.nativeSelect(sqlIprocProprio);

				while (queryIprocProprio.next()) {
					idiProcProprio = new Long(queryIprocProprio.getInt("IDIPROC"));
					idprocProprio = new Long(queryIprocProprio.getInt("IDPROC"));
				}

				queryIprocProprio.close();

				// Cancelar Tudo, Cancelar Nota, Inutilizar, Cancelar OP
				if (idproc != null && idiproc != null) {
					if (novoProcesso) {

						if (idiProcProprio != null) {
							String sqlNotaParaExcluir = " 	SELECT 	nunota ";
							sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
							sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
							sqlNotaParaExcluir += "   		    AND codemp = 1 ";
							sqlNotaParaExcluir += "   		    AND CODTIPOPER = 1401 ";
							queryNotaParaExcluir.setParam("IDIPROC",
									idiProcProprio);
							queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);

							while (queryNotaParaExcluir.next()) {
								Long nuNotaAssociada = new Long(
										queryNotaParaExcluir.getInt("nunota"));
								skwServicoProducao.excluirNotas(nuNotaAssociada);
							}
							queryNotaParaExcluir.close();

							skwServicoProducao
									.retornarColetaEstoqueRondonopolis(null,
											idiproc, idproc);
						} else {

							String sqlNotaParaExcluir = " 	SELECT 	nunota ";
							sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
							sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
							sqlNotaParaExcluir += "   		    AND codemp IN(1,3,9) ";
							sqlNotaParaExcluir += "   		    AND NUMNOTA IS NULL ";

							queryNotaParaExcluir.setParam("IDIPROC", idiproc);
							queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
							while (queryNotaParaExcluir.next()) {
								Long nuNotaAssociada = new Long(
										queryNotaParaExcluir.getInt("nunota"));
								skwServicoProducao.excluirNotas(nuNotaAssociada);
							}
							queryNotaParaExcluir.close();

							String sqlNotaParaCancelar = " 	SELECT 	nunota ";
							sqlNotaParaCancelar += "  		FROM 	TGFCAB c ";
							sqlNotaParaCancelar += " 		WHERE 	c.idiproc = {IDIPROC} ";
							sqlNotaParaCancelar += "   		    AND codemp IN(1,3,9) ";
							sqlNotaParaCancelar += "			AND c.statusnfe = 'A' ";
							sqlNotaParaCancelar += "		UNION  ";
							sqlNotaParaCancelar += "		SELECT c.NUNOTA ";
							sqlNotaParaCancelar += "		FROM TGFVAR var, TGFCAB c ";
							sqlNotaParaCancelar += "		WHERE var.nunotaorig IN(SELECT NUNOTA FROM TGFCAB WHERE idiproc = {IDIPROC})";
							sqlNotaParaCancelar += "		 AND c.nunota=var.nunota ";
							sqlNotaParaCancelar += "		 AND codemp = 1  ";
							sqlNotaParaCancelar += "		 AND c.statusnfe = 'A' ";

							queryNotaParaCancelar.setParam("IDIPROC", idiproc);
							queryNotaParaCancelar
									.nativeSelect(sqlNotaParaCancelar);

							while (queryNotaParaCancelar.next()) {
								Long nuNotaCancelar = new Long(
										queryNotaParaCancelar.getInt("nunota"));
								skwServicoProducao
										.cancelarNota(nuNotaCancelar,
												"Cancelamento automatico processo beneficiamento");
							}
							queryNotaParaCancelar.close();

							String sqlNotaParaInutilizar = " SELECT 	nunota, codemp, serienota, numnota ";
							sqlNotaParaInutilizar += "  		FROM 	TGFCAB c ";
							sqlNotaParaInutilizar += " 			WHERE 	c.idiproc = {IDIPROC} ";
							sqlNotaParaInutilizar += "   		    AND codemp IN(1,3,9) ";
							sqlNotaParaInutilizar += "				AND c.statusnfe = 'V' ";

							queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
							queryNotaParaInutilizar
									.nativeSelect(sqlNotaParaInutilizar);
							while (queryNotaParaInutilizar.next()) {
								Long codemp = new Long(queryNotaParaInutilizar
										.getInt("codemp"));
								String modeloNota = "55";
								String serieNota = queryNotaParaInutilizar
										.getString("serienota");
								Long numNota = new Long(queryNotaParaInutilizar
										.getInt("numnota"));

								skwServicoProducao
										.gerarInutilizacaoDeNumeracaoNFE(
												codemp, modeloNota, serieNota,
												numNota,
												"Cancelamento automatico processo beneficiamento");

							}
							queryNotaParaInutilizar.close();

							if (idproc != null && idiproc != null) {
								skwServicoProducao.cancelarOrdens(idproc,
										idiproc);
							}

							if (idprocProprio != null
									&& idiProcProprio != null) {
								skwServicoProducao.cancelarOrdens(idprocProprio,
										idiProcProprio);
							}

							String sqlNotaParaInutilizarErro = " SELECT 	nunota, codemp, serienota, numnota ";
							sqlNotaParaInutilizarErro += "  		FROM 	TGFCAB c ";
							sqlNotaParaInutilizarErro += " 			WHERE 	c.idiproc = {IDIPROC} ";
							sqlNotaParaInutilizarErro += "   		    AND c.codemp IN(1,3,9) ";
							sqlNotaParaInutilizarErro += "				AND c.CODTIPOPER IN(411,419,729,742,735) ";
							sqlNotaParaInutilizarErro += "				AND c.STATUSNFE IS NULL ";
							sqlNotaParaInutilizarErro += "				AND c.NUMNOTA = 0 ";
							queryNotaParaInutilizarErro.setParam("IDIPROC", idiproc);
							queryNotaParaInutilizarErro
									.nativeSelect(sqlNotaParaInutilizarErro);

							while (queryNotaParaInutilizarErro.next()) {

								Long codemp = new Long(queryNotaParaInutilizarErro
										.getInt("codemp"));
								String modeloNota = "55";
								String serieNota = queryNotaParaInutilizarErro
										.getString("serienota");
								Long numNota = new Long(queryNotaParaInutilizarErro
										.getInt("numnota"));

								skwServicoProducao
										.gerarInutilizacaoDeNumeracaoNFE(
												codemp, modeloNota, serieNota,
												numNota,
												"Cancelamento automatico processo beneficiamento");
							}
							queryNotaParaInutilizarErro.close();
						}

					}
				} else {
					// Without a third-party process version, the own instance's 1401 notes are
					// deleted and both instances still in F or A are set to 'C'.
					if (idprocProprio != null && idiProcProprio != null) {
						String sqlNotaParaExcluir = " 	SELECT 	nunota ";
						sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
						sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
						sqlNotaParaExcluir += "   		    AND codemp IN(1,3,9) ";
						sqlNotaParaExcluir += "   		    AND CODTIPOPER = 1401 ";
						queryNotaParaExcluir.setParam("IDIPROC", idiProcProprio);
						queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);

						while (queryNotaParaExcluir.next()) {
							Long nuNotaAssociada = new Long(
									queryNotaParaExcluir.getInt("nunota"));
							skwServicoProducao.excluirNotas(nuNotaAssociada);
						}
						queryNotaParaExcluir.close();

						String sqlCancelarOP = " UPDATE TPRIPROC iproc ";
						sqlCancelarOP += " SET iproc.STATUSPROC = 'C' ";
						sqlCancelarOP += " WHERE iproc.STATUSPROC in('F','A') ";
						sqlCancelarOP += " AND iproc.IDIPROC in(" + idiproc
								+ ", " + idiProcProprio + ") ";

						EnviromentUtils.updateQueryConnection(sqlCancelarOP);

					}
				}

			}

			// idReqColRej holds the last requisition of this run read from the database in 'REJ'.
			// It is not the 'REJ' that the catch above writes. So a requisition that fails is
			// reopened to 'ABE' on the next run that finds it in 'REJ', not on the failing run
			// itself.
			if (idReqColRej != null) {

				// Libera novamente para recoletar
				Long notaExcluida = 0L;

				// Reads the notes of both OP instances of the rejected requisition. The loop keeps
				// the last number read.
				String sqlNotaExcluidas = " SELECT 	nunota ";
				sqlNotaExcluidas += "  		FROM 	TGFCAB c ";
				sqlNotaExcluidas += " 		WHERE 	c.idiproc in(" + idiproc
						+ ", " + idiProcProprio + ") ";
				queryNotasExcluidas.nativeSelect(sqlNotaExcluidas);
				while (queryNotasExcluidas.next()) {
					notaExcluida = new Long(
							queryNotasExcluidas.getInt("nunota"));
				}
				queryNotasExcluidas.close();

				// Reabre a requisição
				String sqlUpdReqCol2 = " 	UPDATE 	AD_REQCOLETADA ";
				sqlUpdReqCol2 += "			SET IDIPROCRETORNOMALHARIA = null, ";
				sqlUpdReqCol2 += " 			 	DATA_RETORNO_MALHARIA = sysdate, ";
				sqlUpdReqCol2 += " 			 	CODUSURETORNOMALHARIA = " + usuLogado
						+ ", ";
				sqlUpdReqCol2 += " 			 	STATUS = 'ABE' ";
				sqlUpdReqCol2 += " 			WHERE 	IDREQCOL = " + idReqColRej
						+ " ";
				// Atualizo a requisição
				EnviromentUtils.updateQueryConnection(sqlUpdReqCol2);

			}
			// These executors are closed last because the rejection cleanup above still uses them.
			queryDadosNFPASaida.close();
			queryNotaParaExcluir.close();
			queryNotaParaCancelar.close();
			queryNotaParaInutilizar.close();
			queryNotaParaInutilizarErro.close();
		}

	}
}
