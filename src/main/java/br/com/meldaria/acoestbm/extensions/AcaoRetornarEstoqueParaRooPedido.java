/*
 * Runs as an action button over the selected sale notes. For each lot-controlled item, it picks
 * packed volumes of the lot from the origin local in order of weighing and reserves them. It then
 * creates and starts a production order in the third-party process of the note's company, and
 * issues and confirms the symbolic-return, PA exit and service-entry notes for that order. It
 * posts the production, links the fiscal notes to the activity and closes it. Finally it rewrites
 * the sale item quantity, the note header totals and the financials to the collected net weight.
 * When a failure happens after an OP has been identified, the outer catch calls the return service
 * for it and rethrows.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action routine entry point. doAction receives a context with the selected rows, the logged user
 * and the query executors, and both service fields are rebuilt from that context on each call.
 */
public class AcaoRetornarEstoqueParaRooPedido implements AcaoRotinaJava {

    /**
     * Production-side service. OP creation, activity start, note confirmation, remittance and lot
     * generation, posting, finalization, the financial rebuild and the timing log all go through
     * it.
     */
    private SkwServicoProducao skwServicoProducao;
    /**
     * Purchasing-side service, used here only to save note headers and note items and to link a
     * return item to its origin remittance item.
     */
    private SkwServicoCompras skwServicoCompras;

    /**
     * Normalises numeric text before it is concatenated into SQL. Surrounding spaces are trimmed
     * and the BigDecimal is printed without an exponent, so " 12 " gives "12" and "1E+3" gives
     * "1000". A null input returns null, which string concatenation writes as the SQL literal
     * null. Text that is not a number throws NumberFormatException.
     */
    private static String valorNumerico(String valor) {
        return valor == null ? null : new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Processes each selected row inside one outer try. The per-row catch prints and rewraps the
     * failure, and the outer catch works only with the nuNota and OP identifiers of the row being
     * processed, so rows finished earlier are not revisited. The finally block publishes the
     * message and closes the executors. Every step writes to the database as soon as it runs, so
     * the order of the steps is also the order of their effects.
     */
    @Override
    public void doAction(ContextoAcao contexto) throws Exception {
        System.out.println("/*************** Inicio - AcaoRetornarEstoqueParaRooPedido *****************/ ");
        // tempoAnterior is reassigned from every printLogDebug call, so each log entry times one
        // step. tempoInicio stays fixed for the total logged at the end.
        long tempoAnterior = System.currentTimeMillis();
        long tempoInicio = System.currentTimeMillis();
        // Both services are built before the try block. If building one of them fails, neither the
        // catch nor the finally block below runs.
        this.skwServicoProducao = new SkwServicoProducao(contexto);
        this.skwServicoCompras = new SkwServicoCompras(contexto);
        // The user id as text. It is concatenated into every AD_TPRAVOMOV insert as the
        // last-change user.
        String usuLogado = contexto.getUsuarioLogado().toString();
        // Stays empty unless every row succeeds, because the only append happens after the row
        // loop. The finally block publishes it in every case, so a failed run returns an empty
        // message.
        StringBuffer mensagem = new StringBuffer();
        // One executor per query, all taken before the try so that the finally block can close
        // them. Each is given new values with setParam and run again on every pass of the loops
        // below.
        QueryExecutor queryNota = contexto.getQuery();
        QueryExecutor queryEmbalagemDisponivel = contexto.getQuery();
        QueryExecutor queryItemProcessoProdutivo = contexto.getQuery();
        QueryExecutor queryNotaItemAvo = contexto.getQuery();
        QueryExecutor queryAtividade = contexto.getQuery();
        QueryExecutor queryIdProc = contexto.getQuery();
        QueryExecutor queryRetornoPA = contexto.getQuery();
        QueryExecutor queryItensServicoPA = contexto.getQuery();
        QueryExecutor queryDadosNFPASaida = contexto.getQuery();
        QueryExecutor queryRetornoSimbolico = contexto.getQuery();
        QueryExecutor queryRetornoSimbolicoRem = contexto.getQuery();
        QueryExecutor queryRemessaServico = contexto.getQuery();
        QueryExecutor queryRemessaServicoRem = contexto.getQuery();
        QueryExecutor queryNotaParaCancelar = contexto.getQuery();
        QueryExecutor queryNotaParaExcluir = contexto.getQuery();
        QueryExecutor queryDeleteColeta = contexto.getQuery();
        QueryExecutor queryNotaParaInutilizar = contexto.getQuery();
        QueryExecutor queryEstoqueNotaItemAvo = contexto.getQuery();
        QueryExecutor queryItensParaRetornoSimbolico = contexto.getQuery();
        QueryExecutor queryVerificarNotasAprovadas = contexto.getQuery();
        QueryExecutor queryItensParaRetornoSimbolicoRelacionados = contexto.getQuery();
        QueryExecutor queryItemEstoqueDeTerceiro = contexto.getQuery();
        QueryExecutor queryDadosNotaRemessaFortalezaParaRondonopolis = contexto.getQuery();
        // Formats the DHALTER dates read for TOPs and sale types into day/month/year
        // hour:minute:second text, which the note-saving services receive.
        SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Movement status written into AD_TPRAVOMOV. The association loop sets it to 2 before each
        // reservation row, and the closing loop sets it to 3 before each final row.
        String idStaParaAtualizar = "3";
        // Collects the OP and note numbers, across all rows and items, for the success message.
        String mensagemColeta = "";
        String codParcTerceiro = "";
        // Gates the tipmov check, the duplicate-collection check and the volume selection below.
        // When false, the volume list stays empty and the associated weights stay zero.
        boolean aplicarFifo = true;

        // Declared outside the try so that the outer catch can pass the current OP to the return
        // service. Both are reset to null at the start of each item.
        Long idiproc = null;
        Long idproc = null;
        // Process code and plant are assigned only in the company 3 and 9 branches. They are not
        // reset per item, so they carry the last assigned pair into the next item.
        int codPrc = 0;
        int codPlp = 0;
        // Current sale note. The outer catch and the rollback log use whichever note was being
        // processed when the failure happened.
        BigDecimal nuNota = BigDecimal.ZERO;
        try {
            // Each selected row is one sale note, identified by its NUNOTA field.
            Registro[] linhas = contexto.getLinhas();
            for (Registro registro : linhas) {
                try {

                    nuNota = (BigDecimal) registro.getCampo("NUNOTA");
                    // Header totals for this note. They are summed over its collected items and
                    // written to TGFCAB after each item.
                    int qtdVolumesTotal = 0;
                    BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
                    BigDecimal pesoLiquidoTotal = BigDecimal.ZERO;

                    // Lists only items that have a lot (controle not null). Items without a lot
                    // are never visited, so a note with none of them changes nothing and still
                    // reaches the success message.
                    String sqlNota = " ";
                    sqlNota += "	SELECT c.nunota, c.codemp, i.sequencia, i.codprod, i.controle, i.qtdneg, c.tipmov, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig  ";
                    sqlNota += "		  FROM TGFCAB c, TGFITE i ";
                    sqlNota += "		 WHERE c.nunota = i.nunota ";
                    sqlNota += "		   AND i.controle IS NOT NULL ";
                    sqlNota += "		   AND c.nunota = {NUNOTA} ";
                    queryNota.setParam("NUNOTA", nuNota);
                    queryNota.nativeSelect(sqlNota);
                    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Consulta para capturar as informações para a nota");
                    while (queryNota.next()) {
                        // Cleared per item so that a failure before this item's OP is found does
                        // not make the outer catch act on the previous item's OP.
                        idiproc = null;
                        idproc = null;
                        int codEmp = queryNota.getInt("codemp");
                        int sequencia = queryNota.getInt("sequencia");
                        int codProd = queryNota.getInt("codprod");
                        String nroLote = queryNota.getString("controle");
                        int qtdVolumesParaColetar = queryNota.getInt("QTDVOLPARACOLETAR");
                        String codLocalOrig = queryNota.getString("codlocalorig");
                        String tipmov = queryNota.getString("tipmov");
                        // Quantity sold. In weight mode, volumes are taken until their summed net
                        // weight reaches it.
                        BigDecimal qtdNeg = queryNota.getBigDecimal("qtdneg");
                        // Remainder that falls by the net weight of each volume taken. It can end
                        // below zero because only whole volumes are taken.
                        BigDecimal qtdRestante = qtdNeg;
                        int qtdColetada = 0;
                        BigDecimal qtdPesoLiquidoAssociado = BigDecimal.ZERO;
                        BigDecimal qtdPesoBrutoAssociado = BigDecimal.ZERO;
                        // Each entry is {volume id, local, address, current movement sequence}.
                        // The same entries drive the reservation inserts and the final status
                        // inserts, so their layout and casts must stay in step.
                        List<Object[]> listApontamentoVolumesAssociados = new ArrayList<>();

                        // Copy of the company. It is used by the company check after volume
                        // selection and as the company of the service entry note.
                        int codEmpresaNota = codEmp;
                        // Only companies 3 and 9 have a plant, a third-party process and a
                        // third-party partner. Any other company takes the error branch with an
                        // empty partner.
                        if (codEmp == 3) {
                            codPlp = 3;
                            codPrc = 301;
                            codParcTerceiro = "2909";
                        } else if (codEmp == 9) {
                            codParcTerceiro = "6149";
                            codPrc = 901;
                            codPlp = 5;
                        } else {
                            codParcTerceiro = "";
                            contexto.mostraErro("Processo Produtivo de Terceiro não localizado para a empresa " + codEmp);
                        }

                        // codPlp is still 0 here only while no company 3 or 9 item has been
                        // handled in this run.
                        if (codPlp == 0) {
                            contexto.mostraErro("Planta não localizada para a empresa " + codEmp);
                        }

                        if ("".equals(codParcTerceiro)) {
                            contexto.mostraErro("Não foi localizado Parceiro Terceiro para a empresa " + codEmp);
                        }

                        // The origin local is later parsed as a number for the PA exit and service
                        // entry items and is written back to the OP's TOP 1401 items, so it is
                        // required here.
                        if (codLocalOrig == null) {
                            contexto.mostraErro("Selecionar o Local de Origem.");
                        }

                        // Checks that the product is a finished product of the newest version (MAX
                        // IDPROC) of the company's third-party process. The same MAX lookup later
                        // supplies idproc for the OP, so both steps agree on the version.
                        String sqlItemProcessoProdutivo = "	SELECT 	CODPRODPA ";
                        sqlItemProcessoProdutivo += "			FROM 	TPRLPA ";
                        sqlItemProcessoProdutivo += "			WHERE 	IDPROC IN (SELECT MAX(IDPROC) FROM TPRPRC WHERE CODPRC = {CODPRC}) ";
                        sqlItemProcessoProdutivo += "				AND CODPRODPA = {CODPRODPA} ";

                        queryItemProcessoProdutivo.setParam("CODPRODPA", codProd);
                        queryItemProcessoProdutivo.setParam("CODPRC", codPrc);
                        queryItemProcessoProdutivo.nativeSelect(sqlItemProcessoProdutivo);

                        boolean possuiProcessoProdutivo = false;
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o produto está presente no processo produtivo 301");
                        // Only existence matters here; each row sets the flag.
                        while (queryItemProcessoProdutivo.next()) {
                            possuiProcessoProdutivo = true;
                        }

                        if (possuiProcessoProdutivo == false) {
                            contexto.mostraErro("O Item dessa nota não está no processo produtivo " + codPrc + ". Procurar o PCP.");
                        }

                        // Third-party stock must cover the whole sold quantity in a single active
                        // TGFEST row of type T for company 1, the partner, the product and the
                        // lot. With qtdNeg 100, a row with ESTOQUE 120 passes and a row with 90
                        // does not.
                        String sqlItemEstoqueDeTerceiro = " ";
                        sqlItemEstoqueDeTerceiro += " 	SELECT 	'X' ";
                        sqlItemEstoqueDeTerceiro += "  		FROM 	TGFEST ";
                        sqlItemEstoqueDeTerceiro += " 		WHERE 	ATIVO = 'S' ";
                        sqlItemEstoqueDeTerceiro += "    		AND TIPO = 'T' ";
                        sqlItemEstoqueDeTerceiro += "    		AND CODEMP = 1 ";
                        sqlItemEstoqueDeTerceiro += "    		AND CODPARC = {CODPARCTERCEIRO} ";
                        sqlItemEstoqueDeTerceiro += "    		AND CODPROD = {CODPROD}  ";
                        sqlItemEstoqueDeTerceiro += "    		AND CONTROLE = {CONTROLE}  ";
                        sqlItemEstoqueDeTerceiro += "   		AND ESTOQUE >= {QTDNEG} ";
                        queryItemEstoqueDeTerceiro.setParam("CODPROD", codProd);
                        queryItemEstoqueDeTerceiro.setParam("CONTROLE", nroLote);
                        queryItemEstoqueDeTerceiro.setParam("QTDNEG", qtdNeg);
                        queryItemEstoqueDeTerceiro.setParam("CODPARCTERCEIRO", codParcTerceiro);
                        queryItemEstoqueDeTerceiro.nativeSelect(sqlItemEstoqueDeTerceiro);

                        boolean possuiEstoqueTerceiro = false;

                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o lote não possui estoque em Fortaleza de Rondonópolis em Terceiro.");
                        while (queryItemEstoqueDeTerceiro.next()) {
                            possuiEstoqueTerceiro = true;
                        }

                        if (possuiEstoqueTerceiro == false) {
                            contexto.mostraErro("O Item " + codProd + " do Lote " + nroLote + " não possui estoque em Fortaleza de Rondonópolis em Terceiro. Verificar com PCP. ");
                        }

                        if (aplicarFifo) {
                            // Collection is accepted only for sale movements, whose tipmov is V.
                            if (tipmov.equals("V") == false) {
                                contexto.mostraErro("Só é possivel realizar a coleta para TOP do tipo de movimento de Venda.");
                            }

                            // A row in AD_TGFCABITEAVO for this note and item sequence means
                            // volumes were already linked by an earlier run, because the
                            // association loop below inserts one such row per volume taken.
                            String sqlNotaItemAvo = "	SELECT 	NUNOTA ";
                            sqlNotaItemAvo += "			FROM 	AD_TGFCABITEAVO ";
                            sqlNotaItemAvo += "			WHERE 	NUNOTA = {NUNOTA} ";
                            sqlNotaItemAvo += "				AND ITESEQ = {ITESEQ} ";

                            queryNotaItemAvo.setParam("NUNOTA", nuNota);
                            queryNotaItemAvo.setParam("ITESEQ", sequencia);
                            queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

                            boolean possuiNotaItemAvo = false;
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se já foi realizado coleta para a nota e sequencia");
                            while (queryNotaItemAvo.next()) {
                                possuiNotaItemAvo = true;
                            }

                            if (possuiNotaItemAvo == true) {
                                contexto.mostraErro("Já foi realizado coleta para a nota: " + nuNota + " e sequencia: " + sequencia);
                            }

                            //Embalagens disponíveis, da pesagem mais antiga para a mais recente
                            String sqlEstoque = " ";
                            // Joins each volume with its current movement, where ad_sequenciaatual
                            // equals the movement sequence. Only volumes with status 1, company 1
                            // and the origin local are kept. The current sequence read here is the
                            // base for the two movements inserted later.
                            sqlEstoque += " 	SELECT 	avo.id, avo.pesobruto, avo.pesoliq, avo.AD_DATAPESAGEM, avomov.codlocal, avomov.codlocend, avomov.sequencia";
                            sqlEstoque += "  		FROM 	TPRAVO avo, AD_TPRAVOMOV avomov ";
                            sqlEstoque += " 		WHERE 	avo.id = avomov.id ";
                            sqlEstoque += "   			AND avo.ad_sequenciaatual = avomov.sequencia ";
                            sqlEstoque += "   			AND avo.nrolote = {NROLOTE} ";
                            sqlEstoque += "   			AND avo.codprod = {CODPROD} ";
                            sqlEstoque += "   			AND avomov.codlocal = {CODLOCAL} ";
                            sqlEstoque += "   			AND avomov.codemp = 1 ";
                            sqlEstoque += "   			AND avomov.idsta = 1 ";
                            sqlEstoque += "			ORDER BY AD_DATAPESAGEM ASC ";
                            queryEmbalagemDisponivel.setParam("NROLOTE", nroLote);
                            queryEmbalagemDisponivel.setParam("CODPROD", codProd);
                            queryEmbalagemDisponivel.setParam("CODEMP", codEmp);
                            queryEmbalagemDisponivel.setParam("CODLOCAL", codLocalOrig);
                            queryEmbalagemDisponivel.nativeSelect(sqlEstoque);

                            // Counts down in volume mode; weight mode does not read it.
                            int qtdVolumesRestanteParaColetar = qtdVolumesParaColetar;
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o estoque do Item / Lote");
                            while (queryEmbalagemDisponivel.next()) {
                                int idAvo = queryEmbalagemDisponivel.getInt("id");
                                int sequenciaAtualEmbalagem = queryEmbalagemDisponivel.getInt("sequencia");
                                BigDecimal pesoBruto = queryEmbalagemDisponivel.getBigDecimal("pesobruto");
                                BigDecimal pesoLiquido = queryEmbalagemDisponivel.getBigDecimal("pesoliq");
                                String codLocal = queryEmbalagemDisponivel.getString("codlocal");
                                String codLocend = queryEmbalagemDisponivel.getString("codlocend");

                                // Two modes. A positive AD_QTDVOLPARACOLETAR takes exactly that
                                // many of the oldest volumes, whatever they weigh; otherwise
                                // volumes are taken by weight. With 2 requested and volumes of 40,
                                // 40 and 30, the first two are taken, 80 is associated, and the
                                // third row ends the loop.
                                if (qtdVolumesParaColetar > 0) {
                                    if (qtdVolumesRestanteParaColetar > 0) {
                                        Object[] objApontamento = new Object[4];
                                        objApontamento[0] = idAvo;
                                        objApontamento[1] = codLocal;
                                        objApontamento[2] = codLocend;
                                        objApontamento[3] = sequenciaAtualEmbalagem;
                                        listApontamentoVolumesAssociados.add(objApontamento);

                                        // The remainder is tracked in volume mode too, but only
                                        // weight mode stops on it. In volume mode the later
                                        // acceptance checks pass regardless of it.
                                        qtdRestante = qtdRestante.subtract(pesoLiquido);
                                        qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
                                        qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
                                        qtdVolumesRestanteParaColetar--;
                                        qtdColetada++;
                                    } else {
                                        // Stops reading once the requested count is reached, so
                                        // later volumes of the lot stay untouched.
                                        break;
                                    }
                                } else {
                                    // Any remainder above 0 takes another volume. With qtdNeg 100
                                    // and volumes of 40, 40 and 30, the remainder goes 60, 20 and
                                    // then -10, and 110 is taken.
                                    if (qtdRestante.signum() > 0) {
                                        Object[] objApontamento = new Object[4];
                                        objApontamento[0] = idAvo;
                                        objApontamento[1] = codLocal;
                                        objApontamento[2] = codLocend;
                                        objApontamento[3] = sequenciaAtualEmbalagem;
                                        listApontamentoVolumesAssociados.add(objApontamento);

                                        qtdRestante = qtdRestante.subtract(pesoLiquido);
                                        qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
                                        qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
                                        qtdColetada++;
                                    } else {
                                        break;
                                    }
                                }
                            }

                            // The sums are truncated to two decimals, not rounded, before any
                            // later use, so 80.129 becomes 80.12. This truncated net weight
                            // becomes the lot size, the quantity of the PA notes and the new sale
                            // quantity.
                            qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.setScale(2, BigDecimal.ROUND_DOWN);
                            qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.setScale(2, BigDecimal.ROUND_DOWN);

                            // Note totals accumulate per item from the truncated weights and the
                            // number of volumes taken.
                            pesoBrutoTotal = pesoBrutoTotal.add(qtdPesoBrutoAssociado);
                            pesoLiquidoTotal = pesoLiquidoTotal.add(qtdPesoLiquidoAssociado);
                            qtdVolumesTotal = qtdVolumesTotal + qtdColetada;

                            // Accepted when the net weight taken reached the sold quantity, or
                            // when volume mode was used. Volume mode passes even if fewer volumes
                            // were found than requested. Weight mode with a shortfall, such as 90
                            // found for 100 sold, reports the found and the required amounts.
                            if (qtdRestante.signum() <= 0 || qtdVolumesParaColetar > 0) {
                                if (codEmpresaNota == 3 || codEmpresaNota == 9) {
                                    idStaParaAtualizar = "7";
                                } else {
                                    //É possível exclusivamente para empresa 3 ou 9
                                    contexto.mostraErro("Só é possível realizar operação para a empresa 3(Empresa Alfa - MT) ou 9");
                                }
                            } else {
                                contexto.mostraErro("O volume localizado no estoque para o item: " + codProd + " foi de: " + qtdPesoLiquidoAssociado + " e o requerido era de: " + qtdNeg);
                            }
                        }

                        //Associar itens
                        for (Object[] objApontamentoCol : listApontamentoVolumesAssociados) {
                            int idAvo = (Integer) objApontamentoCol[0];
                            String codLocal = (String) objApontamentoCol[1];
                            String codLocend = (String) objApontamentoCol[2];
                            int sequenciaAtualEmbalagem = (Integer) objApontamentoCol[3];
                            idStaParaAtualizar = "2";
                            String sqlInsertTgfCabIteAvo = " " +
                                    " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (" + nuNota + ", " + sequencia + ", " + idAvo + ")  ";
                            EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);

                            // The reservation is written at the current sequence plus 1. The
                            // closing loop writes status 3 at plus 2 from the same stored value,
                            // so a current 5 gives 6 and then 7.
                            sequenciaAtualEmbalagem++;

                            // Local and address pass through valorNumerico, so a null address is
                            // written as SQL null and a padded value loses its spaces.
                            String sqlInsertTprAvoMov = " " +
                                    " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo + ", " + sequenciaAtualEmbalagem + ", " + idStaParaAtualizar + ", sysdate " +
                                    ", " + codEmp + ", " + nuNota + ", " + valorNumerico(codLocal) + ", " + valorNumerico(codLocend) + ", " + usuLogado + ", sysdate )";
                            EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
                        }

                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update para reservar o estoque");

                        //1 - Gerar OP no processo produtivo
                        String nulop = skwServicoProducao.criarNovoLancamentoOP(codProd);

                        // OP setup order: get a launch number for the product, create the launch,
                        // add the product with plant and lot, set the NUMLOTE, IDPROC and TAMLOTE
                        // attributes on OP sequence 1, and only then release the orders.
                        skwServicoProducao.criarLancamentoOP(nulop);//Criar OP

                        skwServicoProducao.inserirProdutoOP(nulop, codProd, codPlp, nroLote);

                        // The OP holds a single product, so its attributes are set on sequence 1.
                        String seqop = "1";

                        skwServicoProducao.alterarAtributoProduto(nulop, seqop, "NUMLOTE", nroLote, String.valueOf(codProd), nroLote);

                        // Uses the same MAX(IDPROC) version as the process check above, so the OP
                        // is tied to the version the product was checked against.
                        String sqlidproc = " SELECT MAX(IDPROC) IDPROC FROM TPRPRC WHERE CODPRC = {CODPRC} ";
                        queryIdProc.setParam("CODPRC", codPrc);
                        queryIdProc.nativeSelect(sqlidproc);
                        while (queryIdProc.next()) {
                            idproc = queryIdProc.getBigDecimal("IDPROC").longValue();
                        }

                        skwServicoProducao.alterarAtributoProduto(nulop, seqop, "IDPROC", idproc.toString(), String.valueOf(codProd), nroLote);

                        // The lot size is the truncated net weight of the volumes taken, not the
                        // sold quantity. Volumes of 50.125 and 60.009 give a TAMLOTE of 110.13.
                        skwServicoProducao.alterarAtributoProduto(nulop, seqop, "TAMLOTE", qtdPesoLiquidoAssociado.toString(), String.valueOf(codProd), nroLote);

                        skwServicoProducao.lancarOrdensDeProducao(nulop, codPlp, codProd);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "1 - Gerar OP no processo produtivo");

                        Long idiatv = null;
                        Long idefx = null;

                        // Finds the activity instance of an open OP, with status A or R, in this
                        // plant. Its finished product row must have this lot and product, and the
                        // activity must belong to process version idproc.
                        String sqlAtividade = " SELECT 	iatv.idiproc, iatv.idefx, iatv.idiatv ";
                        sqlAtividade += " 		FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc ";
                        sqlAtividade += " 		WHERE 	iatv.idefx = atv.idefx ";
                        sqlAtividade += "   		AND iproc.idiproc = iatv.idiproc ";
                        sqlAtividade += "  			AND EXISTS (	SELECT 	1 ";
                        sqlAtividade += "           					FROM 	TPRIPA IPA ";
                        sqlAtividade += "        					WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
                        sqlAtividade += "          						AND IPA.NROLOTE = {NROLOTE} ";
                        sqlAtividade += "          						AND IPA.CODPRODPA = {CODPROD}) ";
                        sqlAtividade += "  			AND iproc.CODPLP = {CODPLP} ";
                        sqlAtividade += "   		AND iproc.STATUSPROC IN ('A', 'R') ";
                        sqlAtividade += "   		AND atv.idproc = {IDPROC} ";
                        sqlAtividade += " 		ORDER BY  iatv.idiproc ";

                        queryAtividade.setParam("IDPROC", idproc);
                        queryAtividade.setParam("CODPLP", codPlp);
                        queryAtividade.setParam("CODPROD", codProd);
                        queryAtividade.setParam("NROLOTE", nroLote);
                        queryAtividade.nativeSelect(sqlAtividade);

                        // Rows are ordered by idiproc and the loop keeps the last one, so when
                        // several open OPs match the lot, the one with the highest idiproc is
                        // used. When no row matches, idiatv stays null.
                        while (queryAtividade.next()) {
                            idiproc = new Long(queryAtividade.getInt("idiproc"));
                            idefx = new Long(queryAtividade.getInt("idefx"));
                            idiatv = new Long(queryAtividade.getInt("idiatv"));
                        }

                        mensagemColeta += ", Planta: " + codPlp + ", Processo Produtivo: " + codPrc + ", OP de Terceiro: " + idiproc;

                        // Without an activity instance, the steps below have no activity to start,
                        // post to or finalize.
                        if (idiatv == null) {
                            contexto.mostraErro("Erro ao iniciar atividade, verificar no processo produtivo " + codPrc);
                        }

                        skwServicoProducao.iniciarAtividade(idiatv);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "2 - Iniciar atividade");

                        // Symbolic-return TOP per company: 411 for company 3 and 419 for company
                        // 9. These codes are checked again in the approval guard and in the
                        // TPRROPE insert.
                        String codTipoOper = "";
                        String codTopEntradaRoo = "";
                        if (codEmp == 3) {
                            codTipoOper = "411";
                            codTopEntradaRoo = "330";
                        } else if (codEmp == 9) {
                            codTipoOper = "419";
                            codTopEntradaRoo = "379";
                        } else {
                            contexto.mostraErro("TOP de retorno simbólico não configurada para a empresa " + codEmp);
                        }

                        // Lists the OP's bill-of-materials items flagged ad_ret_simb_mat = S. The
                        // quantity to return is qtdmistura times the quantity to produce, so 0.5
                        // per unit for 110 units gives 55. Each row also carries the average cost
                        // and the latest change date of the return TOP.
                        String sqlItensParaRetornoSimbolico = " SELECT 	lmp.codprodmp, ";
                        sqlItensParaRetornoSimbolico += "         		lmp.controlemp, ";
                        sqlItensParaRetornoSimbolico += "         		lmp.AD_CODLOCALRETSIMB, ";
                        sqlItensParaRetornoSimbolico += " 				OBTEMCUSTO(lmp.codprodmp, 'S', " + codEmp + ", 'N', 0, 'N', '', sysdate, 3) custo_medio, ";
                        sqlItensParaRetornoSimbolico += "         		(lmp.qtdmistura * ipa.qtdproduzir) qtd_usar,   ";
                        sqlItensParaRetornoSimbolico += "         		(SELECT MAX(DHALTER) DHALTER FROM tgftop WHERE tgftop.codtipoper = {CODTIPOPER}) DHALTER    ";
                        sqlItensParaRetornoSimbolico += "    	FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc, TPRLMP lmp, TPRIPA ipa ";
                        sqlItensParaRetornoSimbolico += "   	WHERE 	iatv.idefx = atv.idefx ";
                        sqlItensParaRetornoSimbolico += "    		AND iproc.idiproc = iatv.idiproc ";
                        sqlItensParaRetornoSimbolico += "    		AND ipa.idiproc = iproc.idiproc ";
                        sqlItensParaRetornoSimbolico += "    		AND ipa.codprodpa = lmp.codprodpa ";
                        sqlItensParaRetornoSimbolico += "    		AND EXISTS (	SELECT 	1 ";
                        sqlItensParaRetornoSimbolico += "           					FROM 	TPRIPA IPA ";
                        sqlItensParaRetornoSimbolico += "          						WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
                        sqlItensParaRetornoSimbolico += "            						AND IPA.NROLOTE = {NROLOTE} ";
                        sqlItensParaRetornoSimbolico += "            						AND IPA.CODPRODPA = {CODPROD}) ";
                        sqlItensParaRetornoSimbolico += "    		AND iproc.CODPLP = {CODPLP} ";
                        sqlItensParaRetornoSimbolico += "    		AND iproc.STATUSPROC IN ('A', 'R') ";
                        sqlItensParaRetornoSimbolico += "    		AND iatv.idiproc = {IDIPROC} ";
                        sqlItensParaRetornoSimbolico += "    		AND lmp.idefx = iatv.idefx ";
                        sqlItensParaRetornoSimbolico += "    		AND lmp.codprodpa = {CODPROD} ";
                        sqlItensParaRetornoSimbolico += "    		AND lmp.ad_ret_simb_mat = 'S' ";
                        sqlItensParaRetornoSimbolico += "  		ORDER BY iatv.idiproc ";
                        queryItensParaRetornoSimbolico.setParam("IDIPROC", idiproc);
                        queryItensParaRetornoSimbolico.setParam("NROLOTE", nroLote);
                        queryItensParaRetornoSimbolico.setParam("CODPROD", codProd);
                        queryItensParaRetornoSimbolico.setParam("CODPLP", codPlp);
                        queryItensParaRetornoSimbolico.setParam("CODTIPOPER", codTipoOper);


                        queryItensParaRetornoSimbolico.nativeSelect(sqlItensParaRetornoSimbolico);

                        boolean existeItemRetornoSimbolico = false;
                        Map<Long, String> mapaListaProdutoMPLocal = new HashMap<>();
                        // One symbolic-return note is created per material row, each with its own
                        // header, its own item and its own link to a remittance.
                        while (queryItensParaRetornoSimbolico.next()) {
                            existeItemRetornoSimbolico = true;
                            Long codProdMP = new Long(queryItensParaRetornoSimbolico.getInt("codprodmp"));
                            String controleMp = queryItensParaRetornoSimbolico.getString("controlemp");
                            String codLocalRetSimb = queryItensParaRetornoSimbolico.getString("AD_CODLOCALRETSIMB");

                            // Keeps the first return local seen for each material; later rows for
                            // the same material do not replace it.
                            if (mapaListaProdutoMPLocal.get(codProdMP) == null) {
                                mapaListaProdutoMPLocal.put(codProdMP, codLocalRetSimb);
                            }

                            BigDecimal qtdUsar = queryItensParaRetornoSimbolico.getBigDecimal("qtd_usar");
                            // DHALTER comes from a scalar subquery, so every row carries the same
                            // TOP change date.
                            String dhTipOper = formatter2.format(queryItensParaRetornoSimbolico.getDate("DHALTER"));
                            // The average cost is read here but is replaced below by the unit
                            // price of the chosen remittance.
                            BigDecimal vltUnitLiq = queryItensParaRetornoSimbolico.getBigDecimal("custo_medio");
                            // Fixed header values for the return note: number 0, entry movement,
                            // the third-party partner as issuer, destination partner 7, and fixed
                            // sale type, cost center, nature and series.
                            String numNota = "0";
                            String tipoMovimento = "E";
                            String codParc = codParcTerceiro;
                            String codParcDest = "7";
                            String codTipVenda = "1";
                            String dhTipVenda = "08/10/2003 09:46:52";
                            String codCencus = "10216";
                            String codNat = "10203001";//Natureza
                            String serieNota = "1";
                            String observacao = "";

                            // Looks for remittances to the third-party partner, either on TOPs 19,
                            // 323 or 373 or released for symbolic return, that have an access key
                            // and an item still open for at least the needed quantity. Rows come
                            // newest first and the loop keeps the last, so the oldest qualifying
                            // remittance is chosen: when an older and a newer note both qualify,
                            // the older one is used.
                            String sqlItensParaRetornoSimbolicoRelacionados = " SELECT 	cab.chavenfe, to_char(cab.dtNeg,'dd/MM/yyyy') data, cab.nunota, cab.numnota, cab.dtneg, ite.sequencia, ite.vlrunit, ite.controle ";
                            sqlItensParaRetornoSimbolicoRelacionados += "  		FROM tgfcab cab, TGFITE ite ";
                            sqlItensParaRetornoSimbolicoRelacionados += "   	WHERE CAB.nunota = ite.nunota ";
                            sqlItensParaRetornoSimbolicoRelacionados += "     		AND (cab.codtipoper IN (19, 323, 373) or NVL(AD_LIBERADORETSIMB,'N') = 'S') ";
                            sqlItensParaRetornoSimbolicoRelacionados += "     		AND cab.codparc = {CODPARCTERCEIRO} ";
                            // A single remittance item must cover the whole quantity. Two items
                            // open for 30 each do not satisfy a need of 55.
                            sqlItensParaRetornoSimbolicoRelacionados += "     		AND (ite.qtdneg - ite.qtdentregue) >= {QTDNECESSARIA} ";
                            sqlItensParaRetornoSimbolicoRelacionados += "     		AND cab.chavenfe IS NOT NULL ";
                            sqlItensParaRetornoSimbolicoRelacionados += "     		AND ite.codprod = {CODPROD} ";
                            sqlItensParaRetornoSimbolicoRelacionados += "		ORDER BY cab.dtneg DESC ";
                            queryItensParaRetornoSimbolicoRelacionados.setParam("CODPROD", codProdMP);
                            queryItensParaRetornoSimbolicoRelacionados.setParam("QTDNECESSARIA", qtdUsar);
                            queryItensParaRetornoSimbolicoRelacionados.setParam("CODPARCTERCEIRO", codParcTerceiro);

                            queryItensParaRetornoSimbolicoRelacionados.nativeSelect(sqlItensParaRetornoSimbolicoRelacionados);

                            String chaveNFERef = "";
                            String nuNotaRemessaOrigem = "";
                            String sequenciaNotaOrigem = "";
                            String numNotaRemessaOrigem = "";
                            BigDecimal vlrUnitNotaRemessaOrigem = BigDecimal.ZERO;
                            String dataNotaRemessaOrigem = "";
                            String controleRemessaOrigem = "";

                            while (queryItensParaRetornoSimbolicoRelacionados.next()) {
                                chaveNFERef = queryItensParaRetornoSimbolicoRelacionados.getString("chavenfe");
                                nuNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("nunota");
                                numNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("numnota");
                                sequenciaNotaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("sequencia");
                                dataNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("data");
                                controleRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("controle");
                                vlrUnitNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getBigDecimal("vlrunit");
                            }

                            vltUnitLiq = vlrUnitNotaRemessaOrigem;
                            // An empty key means no remittance row was read, because the query
                            // requires chavenfe to be not null.
                            if ("".equals(chaveNFERef)) {
                                contexto.mostraErro("Não foi localizado nota de remessa com saldo para o item: " + codProdMP);
                            }

                            // Fractions are kept, so a remittance unit price of 0.50 passes, as in
                            // the PA price check below. Zero or negative aborts.
                            if (vlrUnitNotaRemessaOrigem.compareTo(BigDecimal.ZERO) <= 0) {
                                contexto.mostraErro("Não foi localizado valor unitario maior que zero para o item: " + codProdMP);
                            }

                            // Item total at the remittance price. 2.50 times 55 gives 137.50, with
                            // no rounding applied here.
                            BigDecimal vltTotLiq = vlrUnitNotaRemessaOrigem.multiply(qtdUsar);

                            // observacao is declared inside the loop, so each return note cites
                            // only its own remittance number, date and access key.
                            observacao += "Ret.simb.merc.utiliz.proc.ind.rec atraves nfs.: Parte NF " + numNotaRemessaOrigem + " de " + dataNotaRemessaOrigem;
                            observacao += "; ICMS DIFERIDO CONF. ART.688 DECRETO 24.569/97 - RICMS. A Chave de Acesso Nota Referenciada - " + chaveNFERef;

                            //Criar Nota da TOP de Entrada
                            String nuNotaRet = skwServicoCompras.saveCabecalhoNota(null, numNota, "1", codTipoOper, dhTipOper, tipoMovimento, codParc, codParcDest, codTipVenda, dhTipVenda, codCencus,
                                    codNat, serieNota, chaveNFERef, new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), observacao, idiproc, "");

                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Incluindo Nota da TOP: " + codTipoOper);

                            // Default local 201001, unless the material row names a return local.
                            // A non-numeric return local throws NumberFormatException from
                            // parseInt.
                            int codLocal = 201001;
                            if (codLocalRetSimb != null) {
                                codLocal = Integer.parseInt(codLocalRetSimb);
                            }


                            int qtdPeca = 1;

                            // The item carries the remittance's lot (controle), not the sale lot,
                            // so the returned quantity matches the remitted material.
                            String sequenciaNotaRet = skwServicoCompras.saveItensNota(1, Integer.parseInt(nuNotaRet), codProdMP.intValue(), qtdUsar, vltUnitLiq, vltTotLiq,
                                    qtdPeca, codLocal, controleRemessaOrigem);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Salvando itens Nota da TOP: " + codTipoOper);

                            // Links the new return item to the chosen remittance note and sequence
                            // for qtdUsar. Both numbers are parsed from the text read in the
                            // remittance query.
                            skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaRet), sequenciaNotaRet, qtdUsar, Integer.parseInt(nuNotaRemessaOrigem),
                                    Integer.parseInt(sequenciaNotaOrigem));
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Associando Nota da TOP: " + codTipoOper);
                        }

                        // Without any flagged material, no return note exists for the confirmation
                        // steps below.
                        if (existeItemRetornoSimbolico == false) {
                            contexto.mostraErro("Não foi encontrado itens com a marcação 'Retorno Simbólico de Materiais' na lista de materiais do processo produtivo '301' do produto " + codProd);
                        }

                        // Takes each return note of this OP and TOP for company 1 that is not yet
                        // in status L. For each, it confirms the note, asks for a remittance note
                        // when nurem is empty, generates the lot, and requires status A, which the
                        // error treats as authorized.
                        String sqlRetornoSimbolico = " 	SELECT 	nunota ";
                        sqlRetornoSimbolico += "  		FROM 	TGFCAB c ";
                        sqlRetornoSimbolico += " 		WHERE 	c.idiproc = {IDIPROC} ";
                        sqlRetornoSimbolico += "   			AND codemp = 1 ";
                        sqlRetornoSimbolico += "   			AND c.codtipoper = {CODTIPOPER}";
                        sqlRetornoSimbolico += "   			AND c.statusnota <> 'L' ";
                        queryRetornoSimbolico.setParam("IDIPROC", idiproc);
                        queryRetornoSimbolico.setParam("CODTIPOPER", codTipoOper);
                        queryRetornoSimbolico.nativeSelect(sqlRetornoSimbolico);

                        while (queryRetornoSimbolico.next()) {
                            Long nuNotaRetSimb = new Long(queryRetornoSimbolico.getInt("nunota"));
                            mensagemColeta += ", NF Retorno Simbólico(For para Roo): " + nuNotaRetSimb;
                            skwServicoProducao.confirmarNota(nuNotaRetSimb);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: " + nuNotaRetSimb);

                            // Read again after confirmation with status L. If confirmation did not
                            // leave the note in L, no row comes back and no remittance note is
                            // generated.
                            String sqlRetornoSimbolicoRem = " 	SELECT 	nurem ";
                            sqlRetornoSimbolicoRem += "  		FROM 	TGFCAB c ";
                            sqlRetornoSimbolicoRem += " 		WHERE 	c.NUNOTA = {NUNOTA} ";
                            sqlRetornoSimbolicoRem += " 			AND c.idiproc = {IDIPROC} ";
                            sqlRetornoSimbolicoRem += "   			AND codemp = 1 ";
                            sqlRetornoSimbolicoRem += "   			AND c.codtipoper = {CODTIPOPER} ";
                            sqlRetornoSimbolicoRem += "   			AND c.statusnota = 'L' ";
                            queryRetornoSimbolicoRem.setParam("NUNOTA", nuNotaRetSimb);
                            queryRetornoSimbolicoRem.setParam("CODTIPOPER", codTipoOper);
                            queryRetornoSimbolicoRem.setParam("IDIPROC", idiproc);
                            queryRetornoSimbolicoRem.nativeSelect(sqlRetornoSimbolicoRem);

                            while (queryRetornoSimbolicoRem.next()) {
                                String nuNotaRem = queryRetornoSimbolicoRem.getString("nurem");
                                // Treats an empty and a null nurem alike. The null test comes
                                // second, but equals called on a literal does not throw on null.
                                if ("".equals(nuNotaRem) || nuNotaRem == null) {
                                    skwServicoProducao.gerarNotaRemessa(nuNotaRetSimb);
                                }
                            }

                            skwServicoProducao.gerarLote(nuNotaRetSimb);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Lote: " + nuNotaRetSimb);

                            String sqlNoraRemessaFortaleza = " SELECT c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
                            queryDadosNotaRemessaFortalezaParaRondonopolis.setParam("NUNOTA", nuNotaRetSimb);
                            queryDadosNotaRemessaFortalezaParaRondonopolis.nativeSelect(sqlNoraRemessaFortaleza);

                            String statusNfeRetSimb = "";
                            while (queryDadosNotaRemessaFortalezaParaRondonopolis.next()) {
                                statusNfeRetSimb = queryDadosNotaRemessaFortalezaParaRondonopolis.getString("statusnfe");
                            }

                            // Checked for each return note right after its lot is generated,
                            // before any PA note is issued.
                            if (!"A".equals(statusNfeRetSimb)) {
                                contexto.mostraErro("A Nota de Retorno Simbólico: " + nuNotaRetSimb + " de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado." + codEmp);
                            }
                        }


                        // Values for the PA exit note (sale movement V, from the third-party
                        // partner, company 1) and for the service entry note (purchase movement C,
                        // partner 7).
                        String numNotaRet = "0";
                        String tipoMovimentoSaida = "V";
                        String tipoMovimentoEntrada = "C";
                        String codParcSaida = codParcTerceiro;
                        String codParcEntrada = "7";
                        String codParcDestRet = "0";
                        String codTipVendaRet = "1";

                        String codTipoOperEntrada = "";
                        String codTipoOperSaida = "";
                        // Per-company TOPs for the PA exit (729 or 735) and for the service entry
                        // (332 or 380).
                        if (codEmp == 3) {
                            codTipoOperSaida = "729";
                            codTipoOperEntrada = "332";
                        } else if (codEmp == 9) {
                            codTipoOperSaida = "735";
                            codTipoOperEntrada = "380";
                        } else {
                            contexto.mostraErro("TOP de Cobrança de Serviço não configurada para a empresa " + codEmp);
                        }

                        String codTipoVendaEntrada = "353";
                        String codTipoVendaSaida = "135";
                        String codCencusEntrada = "10216";
                        String codCencusSaida = "10216";
                        String codNatEntrada = "20103004";
                        String codNatSaida = "20103004";

                        String serieNotaRet = "1";
                        String dhTipOperEntrada = "";
                        String dhTipOperSaida = "";
                        String dhTipoVendaEntrada = "";
                        String dhTipoVendaSaida = "";
                        BigDecimal vltUnitLiqEntrada = BigDecimal.ZERO;
                        BigDecimal vltUnitLiqSaida = BigDecimal.ZERO;

                        int codProdServico = 0;

                        // For each service product of the OP's finished product, reads the PA
                        // price from table 101 (company 3) or 105 (company 9) and a service price
                        // from table 102. It also reads the latest change dates of both TOPs and
                        // both sale types. NVL turns a missing price into 0.
                        String sqlRetornoPAFortaleza = " SELECT lsp.codprodsp codprodservico, ";
                        sqlRetornoPAFortaleza += "  			NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
                        sqlRetornoPAFortaleza += "                          FROM TGFTAB M, TGFEXC E ";
                        sqlRetornoPAFortaleza += "                         WHERE E.NUTAB = M.NUTAB ";
                        // The table code is spliced into the SQL text. For any other company the
                        // subquery gets no table filter, and only the error call reports the
                        // problem.
                        if (codEmp == 3) {
                            sqlRetornoPAFortaleza += "                       AND m.codtab = 101 ";
                        } else if (codEmp == 9) {
                            sqlRetornoPAFortaleza += "                       AND m.codtab = 105 ";
                        } else {
                            contexto.mostraErro("Não foi encontrado tabela de Serviço para a empresa " + codEmp);
                        }
                        sqlRetornoPAFortaleza += "                           AND E.CODPROD = {CODPROD}), ";
                        // The product code is concatenated as the product argument of
                        // SNK_GET_PRECO, in addition to the bound CODPROD inside the subquery.
                        sqlRetornoPAFortaleza += "                        " + codProd + ", ";
                        sqlRetornoPAFortaleza += "                        sysdate)	 ";
                        sqlRetornoPAFortaleza += "         ), ";
                        sqlRetornoPAFortaleza += "         0) TABELA_PRECO_PA, ";
                        sqlRetornoPAFortaleza += "     NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
                        sqlRetornoPAFortaleza += "                          FROM TGFTAB M, TGFEXC E ";
                        sqlRetornoPAFortaleza += "                         WHERE E.NUTAB = M.NUTAB ";
                        sqlRetornoPAFortaleza += "                           AND m.codtab = 102 ";
                        sqlRetornoPAFortaleza += "                           AND E.CODPROD = lsp.codprodsp), ";
                        sqlRetornoPAFortaleza += "                        lsp.codprodsp, ";
                        sqlRetornoPAFortaleza += "                        sysdate)		 ";
                        sqlRetornoPAFortaleza += "         ), ";
                        sqlRetornoPAFortaleza += "            0) TABELA_PRECO_SERVICO, ";
                        sqlRetornoPAFortaleza += "      	(SELECT MAX(DHALTER) DHALTER ";
                        sqlRetornoPAFortaleza += "      		FROM tgftop ";
                        sqlRetornoPAFortaleza += "       		WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
                        sqlRetornoPAFortaleza += "      	(SELECT MAX(DHALTER) DHALTER ";
                        sqlRetornoPAFortaleza += "      		FROM tgftop ";
                        sqlRetornoPAFortaleza += "       		WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
                        sqlRetornoPAFortaleza += "      	(SELECT MAX(dhalter) DHALTER ";
                        sqlRetornoPAFortaleza += "      		FROM tgftpv tpv ";
                        sqlRetornoPAFortaleza += "       		WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
                        sqlRetornoPAFortaleza += "      	(SELECT MAX(dhalter) DHALTER ";
                        sqlRetornoPAFortaleza += "      		FROM tgftpv tpv ";
                        sqlRetornoPAFortaleza += "       		WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada ";
                        sqlRetornoPAFortaleza += "    	FROM TPRLSP lsp, TPRIATV iatv, TPRATV atv, TPRIPA ipa ";
                        sqlRetornoPAFortaleza += "   	WHERE lsp.idefx = iatv.idefx ";
                        sqlRetornoPAFortaleza += "     	AND iatv.idefx = atv.idefx ";
                        sqlRetornoPAFortaleza += "     	AND iatv.idiproc = {IDIPROC} ";
                        sqlRetornoPAFortaleza += "     	AND ipa.idiproc = iatv.idiproc ";
                        sqlRetornoPAFortaleza += "     	AND ipa.codprodpa = {CODPROD} ";
                        sqlRetornoPAFortaleza += "    	AND lsp.codprodpa = ipa.codprodpa ";
                        queryRetornoPA.setParam("CODPROD", codProd);
                        queryRetornoPA.setParam("IDIPROC", idiproc);
                        queryRetornoPA.setParam("CODTOPENTRADA", codTipoOperEntrada);
                        queryRetornoPA.setParam("CODTOPSAIDA", codTipoOperSaida);
                        queryRetornoPA.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
                        queryRetornoPA.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
                        queryRetornoPA.nativeSelect(sqlRetornoPAFortaleza);
                        // The loop keeps the last row. With several service products, only the
                        // last service code and its PA price are used; with none, the price stays
                        // zero.
                        while (queryRetornoPA.next()) {
                            dhTipOperEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTopEntrada"));
                            dhTipOperSaida = formatter2.format(queryRetornoPA.getDate("dhAlterTopSaida"));
                            dhTipoVendaEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTipVendaEntrada"));
                            dhTipoVendaSaida = formatter2.format(queryRetornoPA.getDate("dhAlterTipVendaSaida"));
                            vltUnitLiqSaida = queryRetornoPA.getBigDecimal("TABELA_PRECO_PA");
                            codProdServico = queryRetornoPA.getInt("codprodservico");
                            dhTipOperEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTopEntrada"));
                        }

                        // Zero covers both the no-row case and a missing price; a negative price
                        // is rejected as well.
                        if (vltUnitLiqSaida.doubleValue() <= 0) {
                            contexto.mostraErro("O produto " + codProd + " não foi localizado tabela de preço(101) para gerar a nota de retorno de Fortaleza para Rondonópolis." + codEmp);
                        }

                        /* NOTA DE SAIDA DO PA */
                        String nuNotaRetSaidaForParaRooPA = skwServicoCompras.saveCabecalhoNota(null, numNotaRet, "1", codTipoOperSaida, dhTipOperSaida, tipoMovimentoSaida,
                                codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida, codNatSaida, serieNotaRet, "", new Long(1),
                                new BigDecimal("0.01"), new BigDecimal("0.01"), "", idiproc, "");

                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: " + codTipoOperSaida);

                        // The origin local is text parsed through Long, so "101" gives 101. A
                        // non-numeric local throws NumberFormatException.
                        int codLocalSaida = new Long(codLocalOrig).intValue();

                        int qtdPecaSaida = 1;
                        // Exit total at the PA price over the truncated net weight. 3.00 times
                        // 110.00 gives 330.0000, since the scales of the two factors add.
                        BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply(qtdPesoLiquidoAssociado);

                        // The exit item is the finished product and its lot leaving the origin
                        // local, for the collected weight.
                        skwServicoCompras.saveItensNota(1, Integer.parseInt(nuNotaRetSaidaForParaRooPA), codProd, qtdPesoLiquidoAssociado, vltUnitLiqSaida, vltTotLiqSaida, qtdPecaSaida,
                                codLocalSaida, nroLote);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: " + codTipoOperSaida);

                        // Confirmed before its number, access key and status are read, because the
                        // entry note below copies the number and key.
                        skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaForParaRooPA));
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: " + nuNotaRetSaidaForParaRooPA);

                        mensagemColeta += ", NF Saida PA(Fio)(For para Roo): " + nuNotaRetSaidaForParaRooPA;

                        // Reads the number, access key and status of the confirmed exit note.
                        String sqlNotaPAFortaleza = " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
                        queryDadosNFPASaida.setParam("NUNOTA", nuNotaRetSaidaForParaRooPA);

                        queryDadosNFPASaida.nativeSelect(sqlNotaPAFortaleza);
                        String chaveNFSaida = "";
                        String numNotaSaida = "";
                        String statusNfe = "";

                        while (queryDadosNFPASaida.next()) {
                            chaveNFSaida = queryDadosNFPASaida.getString("chavenfe");
                            numNotaSaida = queryDadosNFPASaida.getString("NUMNOTA");
                            statusNfe = queryDadosNFPASaida.getString("statusnfe");
                        }

                        // Only status A lets the entry note reference this exit note.
                        if (!"A".equals(statusNfe)) {
                            contexto.mostraErro("A Nota de Saída: " + nuNotaRetSaidaForParaRooPA + " de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado." + codEmp);
                        }

                        /* NOTA DE ENTRADA DE SERVICO */
                        String nuNotaRetEntradaRooDeForPA = skwServicoCompras.saveCabecalhoNota(null, numNotaSaida, String.valueOf(codEmpresaNota), codTipoOperEntrada, dhTipOperEntrada,
                                tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada, codNatEntrada, serieNotaRet, chaveNFSaida,
                                new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), "", idiproc, "");
                        tempoAnterior = skwServicoProducao
                                .printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: " + codTipoOperEntrada);

                        // The entry item uses the same origin local, the service product found
                        // with the price, and the exit unit price. Both notes therefore carry
                        // equal totals for the same weight.
                        int codLocalEntrada = new Long(codLocalOrig).intValue();
                        int qtdPecaEntrada = 1;
                        vltUnitLiqEntrada = vltUnitLiqSaida;
                        BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply(qtdPesoLiquidoAssociado);
                        // Unlike the other item saves, the first argument here is the note's
                        // company instead of 1.
                        skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaRetEntradaRooDeForPA), codProdServico, qtdPesoLiquidoAssociado, vltUnitLiqEntrada, vltTotLiqEntrada,
                                qtdPecaEntrada, codLocalEntrada, nroLote);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: " + codTipoOperEntrada);

                        skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaRooDeForPA));
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: " + nuNotaRetEntradaRooDeForPA);

                        mensagemColeta += ", NF Entrada Serviço(Em Roo de For): " + nuNotaRetEntradaRooDeForPA;

                        // The posting reports the full collected net weight as good and none as
                        // rejected.
                        BigDecimal qtdBoa = qtdPesoLiquidoAssociado;
                        BigDecimal qtdRuim = BigDecimal.ZERO;
                        String nuApo = skwServicoProducao.criarApontamento(idiatv, new Long(codProd), nroLote, qtdBoa, qtdRuim, null);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "3 - Apontar PA ");

                        // The posting is confirmed right after it is created, using the returned
                        // posting number and the same activity instance.
                        skwServicoProducao.confirmarApontamentoPA(new Long(nuApo), idiatv, false, false, true, true, true, true);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "4 - Confirmar Apontamento ");

                        // Writes the origin local onto this product's items in the OP's TOP 1401
                        // notes. The local goes through valorNumerico because it is spliced into
                        // the statement.
                        String sqlUpdTgfCabNP = " 	UPDATE 	TGFITE i ";
                        sqlUpdTgfCabNP += "			SET 	i.codlocalorig = " + valorNumerico(codLocalOrig);
                        sqlUpdTgfCabNP += " 		WHERE 	i.codprod = " + codProd;
                        sqlUpdTgfCabNP += "  			AND i.nunota IN( 	SELECT 	c.NUNOTA  ";
                        sqlUpdTgfCabNP += " 									FROM 	TGFCAB c";
                        sqlUpdTgfCabNP += " 									WHERE 	c.idiproc = " + idiproc;
                        sqlUpdTgfCabNP += " 										AND c.codtipoper = 1401)";
                        EnviromentUtils.updateQueryConnection(sqlUpdTgfCabNP);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Atualizar o TGFITE dos itens da TOP 1401 da OP ");

                        // Runs the same confirm, remittance and lot cycle as for the return notes,
                        // on the company 1 notes of the PA exit TOP for this OP that are not yet
                        // in status L. The exit note was already confirmed above, so this loop
                        // matches it only if that confirmation left it outside status L.
                        String sqlRemessaServico = " 	SELECT 	nunota ";
                        sqlRemessaServico += "  		FROM 	TGFCAB c ";
                        sqlRemessaServico += " 			WHERE 	c.idiproc = {IDIPROC} ";
                        sqlRemessaServico += "   			AND codemp = 1 ";
                        sqlRemessaServico += "   			AND c.codtipoper = {CODTIPOPER} ";
                        sqlRemessaServico += "   			AND c.statusnota <> 'L' ";
                        queryRemessaServico.setParam("IDIPROC", idiproc);
                        queryRemessaServico.setParam("CODTIPOPER", codTipoOperSaida);
                        queryRemessaServico.nativeSelect(sqlRemessaServico);

                        while (queryRemessaServico.next()) {
                            Long nuNotaRemServ = new Long(queryRemessaServico.getInt("nunota"));
                            mensagemColeta += ", NF Remessa Serviço(For para Roo): " + nuNotaRemServ;
                            skwServicoProducao.confirmarNota(nuNotaRemServ);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: " + nuNotaRemServ);

                            String sqlRetornoServicoRem = " SELECT 	nurem ";
                            sqlRetornoServicoRem += "  		FROM 	TGFCAB c ";
                            sqlRetornoServicoRem += " 		WHERE 	c.NUNOTA = {NUNOTA} ";
                            sqlRetornoServicoRem += " 			AND c.idiproc = {IDIPROC} ";
                            sqlRetornoServicoRem += "   			AND codemp = 1 ";
                            sqlRetornoServicoRem += "   			AND c.codtipoper = {CODTIPOPER} ";
                            sqlRetornoServicoRem += "   			AND c.statusnota = 'L' ";
                            queryRemessaServicoRem.setParam("NUNOTA", nuNotaRemServ);
                            queryRemessaServicoRem.setParam("CODTIPOPER", codTipoOperSaida);
                            queryRemessaServicoRem.setParam("IDIPROC", idiproc);
                            queryRemessaServicoRem.nativeSelect(sqlRetornoServicoRem);
                            while (queryRemessaServicoRem.next()) {
                                String nuNotaRem = queryRemessaServicoRem.getString("nurem");
                                if ("".equals(nuNotaRem) || nuNotaRem == null) {
                                    skwServicoProducao.gerarNotaRemessa(nuNotaRemServ);
                                    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Remessa Nota: " + nuNotaRemServ);
                                }
                            }

                            skwServicoProducao.gerarLote(nuNotaRemServ);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Lote Nota: " + nuNotaRemServ);
                        }

                        // Final guard over all fiscal notes of this OP on the return and exit
                        // TOPs. Through NVL, a null status counts as not approved, and each such
                        // note produces an error naming its TOP.
                        String sqlVerificarTopNaoAprovada = " 	SELECT 	c.codtipoper ";
                        sqlVerificarTopNaoAprovada += " 		FROM 	tgfcab c ";
                        sqlVerificarTopNaoAprovada += "  		WHERE 	c.codtipoper IN (411, 419, 729, 735) ";
                        sqlVerificarTopNaoAprovada += "    			AND c.idiproc = {IDIPROC} ";
                        sqlVerificarTopNaoAprovada += "    			AND NVL(c.statusnfe, 'XX') <> 'A' ";

                        queryVerificarNotasAprovadas.setParam("IDIPROC", idiproc);
                        queryVerificarNotasAprovadas.nativeSelect(sqlVerificarTopNaoAprovada);

                        while (queryVerificarNotasAprovadas.next()) {
                            String codTipOper = queryVerificarNotasAprovadas.getString("codtipoper");
                            contexto.mostraErro("A TOP: " + codTipOper + " gerou uma nota que não foi aprovada ou confimada SEFAZ. O processo foi cancelado.");
                        }

                        // The activity is finalized only after every note has passed the approval
                        // guard.
                        skwServicoProducao.finalizarInstanciaAtividades(idiatv, idefx, idiproc);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "5 - Finalizar OP");

                        // Links each item of the OP's return, exit and entry notes, using the TOPs
                        // of both companies, to the activity as accessory movements of the
                        // matching operation. SEQROPE continues the activity's numbering: with a
                        // current maximum of 4 and two new rows, they get 5 and 6. NOT EXISTS
                        // skips notes already linked, so a second run adds no duplicate rows.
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
                        sqlMovimentacoesAcessorias += "						(SELECT " + idiatv + " IDIATV, ";
                        sqlMovimentacoesAcessorias += "							( SELECT MAX(SEQROPE) FROM TPRROPE o where o.idiatv = " + idiatv + ") + rownum SEQROPE, ";
                        sqlMovimentacoesAcessorias += "								oest.idefx IDEFX, ";
                        sqlMovimentacoesAcessorias += "								oest.seqoper, ";
                        sqlMovimentacoesAcessorias += "								i.codprod, ";
                        sqlMovimentacoesAcessorias += "								i.controle, ";
                        sqlMovimentacoesAcessorias += "								i.qtdneg, ";
                        sqlMovimentacoesAcessorias += "								'N' STATUSEXEC, ";
                        sqlMovimentacoesAcessorias += "								c.nunota, ";
                        // The posting number is normalised and spliced in, and codusu is written
                        // as 0.
                        sqlMovimentacoesAcessorias += "								" + valorNumerico(nuApo) + " nuapo, ";
                        sqlMovimentacoesAcessorias += "								'A' tipooper, ";
                        sqlMovimentacoesAcessorias += "								0 codusu      ";
                        sqlMovimentacoesAcessorias += "						   FROM TGFCAB c, TGFITE i, TPROEST oest ";
                        sqlMovimentacoesAcessorias += "						   WHERE 	c.idiproc = " + idiproc;
                        sqlMovimentacoesAcessorias += "						     AND c.codtipoper IN (411, 419, 729, 735, 330, 379, 332, 380) ";
                        sqlMovimentacoesAcessorias += "						     AND c.nunota = i.nunota ";
                        sqlMovimentacoesAcessorias += "						     AND oest.idefx = " + idefx;
                        sqlMovimentacoesAcessorias += "						     AND oest.codtipoper = c.codtipoper ";
                        sqlMovimentacoesAcessorias += "						     AND NOT EXISTS ";
                        sqlMovimentacoesAcessorias += "						   (SELECT 'X' FROM TPRROPE o WHERE o.nunota = c.nunota)) ";
                        EnviromentUtils.updateQueryConnection(sqlMovimentacoesAcessorias);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update na TPRROPE para associar a OP aos Notas relacionadas ");

                        // Repeats the acceptance test from volume selection, so the sale note is
                        // rewritten only in the accepted cases.
                        if (qtdRestante.signum() <= 0 || qtdVolumesParaColetar > 0) {
                            //Registrar o novo status das embalagens associadas
                            for (Object[] objApontamento : listApontamentoVolumesAssociados) {
                                int idAvo = (Integer) objApontamento[0];
                                String codLocal = (String) objApontamento[1];
                                String codLocend = (String) objApontamento[2];
                                int sequenciaAtualEmbalagem = (Integer) objApontamento[3];
                                // Final status 3 for each volume taken, written two sequences
                                // above the one read, right after its reservation row.
                                idStaParaAtualizar = "3";

                                sequenciaAtualEmbalagem += 2;

                                String sqlInsertTprAvoMov = " " +
                                        " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo + ", " + sequenciaAtualEmbalagem + ", " + idStaParaAtualizar + ", sysdate " +
                                        ", " + codEmp + ", " + nuNota + ", " + valorNumerico(codLocal) + ", " + valorNumerico(codLocend) + ", " + usuLogado + ", sysdate )";
                                EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
                            }

                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Inserir associaçoes da Nota as embalagens ");

                            //Update QTDNEG na Nota de Venda
                            String sqlUpdMov = " 	UPDATE 	TGFITE";
                            // The sale item quantity becomes the collected net weight, and its
                            // total is recomputed from the stored unit price. Selling 100 and
                            // collecting 110.00 at 5.00 gives QTDNEG 110.00 and VLRTOT 550.00.
                            sqlUpdMov += "  		SET 	QTDNEG = " + qtdPesoLiquidoAssociado + ", ";
                            sqlUpdMov += " 					VLRTOT = VLRUNIT * " + qtdPesoLiquidoAssociado;
                            sqlUpdMov += " 			WHERE 	sequencia = " + sequencia;
                            sqlUpdMov += " 				AND nunota = " + nuNota;
                            EnviromentUtils.updateQueryConnection(sqlUpdMov);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update QtdNeg e VlrTot na Nota de Venda: " + nuNota);

                            //Update QTDATENDIDA na TGFVAR da Nota de Venda
                            String sqlUpdTgfVar = " 	UPDATE TGFVAR v ";
                            // Sets the attended quantity of this item's TGFVAR rows to the same
                            // weight, keeping it equal to the new QTDNEG.
                            sqlUpdTgfVar += "  			SET v.qtdatendida = " + qtdPesoLiquidoAssociado;
                            sqlUpdTgfVar += " 			WHERE 	v.sequencia = " + sequencia;
                            sqlUpdTgfVar += " 				AND v.nunota = " + nuNota;
                            EnviromentUtils.updateQueryConnection(sqlUpdTgfVar);
                            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update TGFVAR na Nota de Venda: " + nuNota);

                            // Per-item summary. Unlike the OP and note entries, it has no leading
                            // comma and ends with a semicolon.
                            mensagemColeta += "Sequência=" + sequencia + "[QtdVolumes: " + qtdColetada + ", Peso Bruto: " + qtdPesoBrutoAssociado + ", Peso Líquido: " + qtdPesoLiquidoAssociado + "]; ";
                        }

                        // Runs after every item, so the header holds the running totals of the
                        // items processed so far and the last item's OP. After the last item it
                        // holds the note's full totals. VLRNOTA is rebuilt from all items as
                        // quantity times unit price plus substitution value, rounded to two
                        // decimals.
                        String sqlUpdCab = " UPDATE TGFCAB c  ";
                        sqlUpdCab += " 		SET 	pesobrutomanual='S', pesoliquimanual='S', qtdvol = " + qtdVolumesTotal;
                        sqlUpdCab += " 				,volume = 'CAIXA', pesobruto = " + pesoBrutoTotal;
                        sqlUpdCab += " 				,idiproc = " + idiproc;
                        sqlUpdCab += " 				,peso= " + pesoLiquidoTotal;
                        sqlUpdCab += " 				,VLRNOTA = ROUND((SELECT NVL(SUM((QTDNEG*VLRUNIT) + NVL(VLRSUBST,0)),0) FROM TGFITE i WHERE i.NUNOTA = c.NUNOTA),2) ";
                        sqlUpdCab += " Where nunota = " + nuNota;
                        EnviromentUtils.updateQueryConnection(sqlUpdCab);
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update TGFCAB na Nota de Venda: " + nuNota);

                        //REFAZER O FINANCEIRO
                        skwServicoProducao.refazerFinanceiro(nuNota.longValue());
                        // Logs the financial rebuild. The rebuild follows the header update, so it
                        // runs after VLRNOTA has been recomputed.
                        tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Refazer o financeiro na Nota de Venda: " + nuNota);
                    }
                } catch (Exception e) {
                    // Prints the trace and rethrows a plain Exception holding only the message, so
                    // the outer catch and the caller see that wrapper instead of the original
                    // type.
                    e.printStackTrace();
                    throw new Exception(e.getMessage());
                }
            }

            // Reached only when every row has finished. The message lists the OPs and notes
            // gathered in mensagemColeta.
            mensagem.append("Operação realizada com sucesso. " + mensagemColeta);
            System.out.println("/*************** Fim - AcaoRetornarEstoqueParaRooPedido *****************/");
            // Total time measured from tempoInicio; the return value is not kept.
            skwServicoProducao.printLogDebug(tempoInicio, "Tempo Total: ");
        } catch (Exception e) {
            // idproc and idiproc hold the OP of the item being processed. The undo block runs only
            // when both values are set. Every failure is raised again below for the user.
            boolean novoProcesso = idproc != null && idiproc != null;

            if (novoProcesso) {
                novoProcesso = true;
                if (novoProcesso == false) {
                    String sqlNotaParaExcluir = " 	SELECT 	nunota ";
                    sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
                    sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
                    sqlNotaParaExcluir += "   		    AND codemp IN(1,3,9) ";
                    sqlNotaParaExcluir += "   		    AND nuNota <> " + nuNota;
                    sqlNotaParaExcluir += "   		    AND NUMNOTA IS NULL ";
                    queryNotaParaExcluir.setParam("IDIPROC", idiproc);
                    queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
                    while (queryNotaParaExcluir.next()) {
                        Long nuNotaAssociada = new Long(queryNotaParaExcluir.getInt("nunota"));
                        skwServicoProducao.excluirNotas(nuNotaAssociada);
                    }
                    queryNotaParaExcluir.close();

                    String sqlNotaParaCancelar = " 	SELECT 	nunota ";
                    sqlNotaParaCancelar += "  		FROM 	TGFCAB c ";
                    sqlNotaParaCancelar += " 		WHERE 	c.idiproc = {IDIPROC} ";
                    sqlNotaParaCancelar += "   		    AND codemp IN(1,3,9) ";
                    sqlNotaParaCancelar += "   		    AND nuNota <> " + nuNota;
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
                        Long nuNotaCancelar = new Long(queryNotaParaCancelar.getInt("nunota"));
                        skwServicoProducao.cancelarNota(nuNotaCancelar, "Cancelamento automatico processo beneficiamento");
                    }
                    queryNotaParaCancelar.close();
                    String sqlNotaParaInutilizar = " SELECT	nunota, codemp, serienota, numnota ";
                    sqlNotaParaInutilizar += "  		FROM 	TGFCAB c ";
                    sqlNotaParaInutilizar += " 			WHERE 	c.idiproc = {IDIPROC} ";
                    sqlNotaParaInutilizar += "   		    AND codemp IN(1,3,9) ";
                    sqlNotaParaInutilizar += "   		    AND nuNota <> " + nuNota;
                    sqlNotaParaInutilizar += "				AND c.statusnfe = 'V' ";
                    queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
                    queryNotaParaInutilizar.nativeSelect(sqlNotaParaInutilizar);
                    while (queryNotaParaInutilizar.next()) {
                        Long codemp = new Long(queryNotaParaInutilizar.getInt("codemp"));
                        String modeloNota = "55";
                        String serieNota = queryNotaParaInutilizar.getString("serienota");
                        Long numNota = new Long(queryNotaParaInutilizar.getInt("numnota"));
                        skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codemp, modeloNota, serieNota, numNota, "Cancelamento automatico processo beneficiamento");
                    }
                    queryNotaParaInutilizar.close();

                    skwServicoProducao.cancelarOrdens(idproc, idiproc);
                } else {
                    // Hands the current sale note, its OP instance and the process version to
                    // retornarColetaEstoqueRondonopolis.
                    skwServicoProducao.retornarColetaEstoqueRondonopolis(nuNota.longValue(), idiproc, idproc);
                }

                // mensagem is still empty here, because the success append happens only after the
                // row loop.
                contexto.setMensagemRetorno(mensagem.toString());
            }

            // Logged whether or not the return service was called; the caught exception is then
            // rethrown as is.
            tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Roolback - Cancelar a OP: " + nuNota);
            throw e;
        } finally {
            // Runs on both success and failure, so the message set in the catch is set again with
            // the same text.
            contexto.setMensagemRetorno(mensagem.toString());
            // Every executor obtained at the start is closed here, on whichever path was taken.
            queryNota.close();
            queryEmbalagemDisponivel.close();
            queryNotaItemAvo.close();
            queryAtividade.close();
            queryIdProc.close();
            queryRetornoSimbolico.close();
            queryRemessaServico.close();
            queryRetornoSimbolicoRem.close();
            queryRemessaServicoRem.close();
            queryNotaParaCancelar.close();
            queryNotaParaExcluir.close();
            queryNotaParaInutilizar.close();
            queryEstoqueNotaItemAvo.close();

            queryItemProcessoProdutivo.close();
            queryItensParaRetornoSimbolico.close();
            queryItensParaRetornoSimbolicoRelacionados.close();
            queryItemEstoqueDeTerceiro.close();

            queryItensServicoPA.close();
            queryRetornoPA.close();

            queryDadosNFPASaida.close();
            queryDeleteColeta.close();
            queryVerificarNotasAprovadas.close();
            queryDadosNotaRemessaFortalezaParaRondonopolis.close();
        }
    }
}
