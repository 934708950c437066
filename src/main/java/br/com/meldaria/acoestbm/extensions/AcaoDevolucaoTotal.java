/*
 * Runs a total-return action for one selected note: it checks the note's operation type against a
 * fixed list, then walks the source items linked to it through TGFVAR. For each source item it
 * reads packaging, location and address data and picks a new and a prior volume status. Unless the
 * source is type 346 with movement "C", it also requires the returning note's total quantity to
 * equal the source note's. It then appends a next-sequence movement for each qualifying volume in
 * AD_TPRAVOMOV and links those volumes to the returning item in AD_TGFCABITEAVO. Finally it counts
 * the linked volumes and reports that count, or any error text, as the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.HashMap;

public class AcaoDevolucaoTotal implements AcaoRotinaJava {

	@SuppressWarnings("unused")
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// The logged user's text is placed directly into the movement insert as
		// USUARIOULTALTERACAO.
		String usuLogado = contexto.getUsuarioLogado().toString();
		// The finally block sets this as the return message even when an exception escapes, so the
		// user sees partial counts or the error text.
		StringBuffer mensagem = new StringBuffer();
		BigDecimal nuNota = BigDecimal.ZERO;		

		HashMap<String, Object> valoresEnviados = new HashMap<String, Object>();
		try {

			Registro[] linha = contexto.getLinhas();

			// Valida a quantidade de linhas
			if (linha.length == 0) {				
				throw new MGEModelException("Selecione uma Nota");
			}
			if (linha.length > 1) {				
				throw new MGEModelException("Selecione apenas uma Nota");
			}

			for (Registro registro : linha) {

				nuNota = (BigDecimal) registro.getCampo("NUNOTA");				

				String chaveNfe = null;
				Integer codTop = null;
				Integer seqIte = null;
				Integer codEmp = null;
				Integer seqIteOrigem = null;
				
				String codTipMov = null;

				QueryExecutor queryChave = contexto.getQuery();

				String sqlChave = " SELECT CODEMP, NUNOTA, CODTIPOPER, TIPMOV, CHAVENFE, CHAVENFEREF FROM TGFCAB Where NUNOTA = {NUNOTA} ";
				queryChave.setParam("NUNOTA", nuNota);
				queryChave.nativeSelect(sqlChave);
				// If several rows come back, the last row read sets the values; the first query is
				// closed before any other query starts.
				while (queryChave.next()) {
					codTop = queryChave.getInt("CODTIPOPER");
					chaveNfe = queryChave.getString("CHAVENFEREF");
					codTipMov = queryChave.getString("TIPMOV");
					codEmp = queryChave.getInt("CODEMP");

				}
				queryChave.close();

				// Only these operation types are accepted; any other type throws before anything
				// is written.
				if (codTop != 400 && codTop != 707 && codTop != 800 && codTop != 801 && codTop != 816 && codTop != 818 && codTop != 823) {
					throw new Exception(" Esta TOP não esta configurada neste botão de ação [Devolução Total dos Volumes] - " + codTop);
				}

				Integer codTopEntrada = null;
				Integer codEmpEntrada = null;
				Integer codProdEntrada = null;
				String codTipMovEnt = null;
				String loteEnt = null;
				Integer codLocal = null;
				Integer codLocalDev = null;
				Integer codLocalEndereco = null;
				BigDecimal nuNotaOrig = BigDecimal.ZERO;
				BigDecimal confValor = BigDecimal.ZERO;
				BigDecimal ValorSaida = BigDecimal.ZERO;
				BigDecimal valorEntrada = BigDecimal.ZERO;
				Integer statusFardo = null;
				Integer statusAnteriorFardo = null;

				// Localizando todos as entradas e saidas envolvidos na devolução para poder
				// atualizar o status do fardo

				String sqlItens = " Select var.NUNOTAORIG, ";
				sqlItens += "	       var.SEQUENCIAORIG, ";
				sqlItens += "	       var.SEQUENCIA, ";
				sqlItens += "	       cab.CODTIPOPER, ";
				sqlItens += "	       cab.TIPMOV, ";
				sqlItens += "	       cab.CODEMP, ";
				sqlItens += "	       ite.CODPROD, ";
				sqlItens += "	       ite.CONTROLE, ";
				// nvl substitutes a fixed location code when the source item has no origin
				// location.
				sqlItens += "	       nvl(ite.CODLOCALORIG,101002) AS CODLOCALORIG ";
				sqlItens += "	From TGFVAR var, ";
				sqlItens += "	     TGFCAB cab, ";
				sqlItens += "	     TGFITE ite ";
				// Each TGFVAR row of the returning note points to a source note and sequence; the
				// joins add that source's header and item, ordered by source sequence.
				sqlItens += "	Where var.NUNOTA = {NUNOTA} ";
				sqlItens += "	AND cab.NUNOTA = var.NUNOTAORIG ";
				sqlItens += "	AND ite.NUNOTA = cab.NUNOTA ";
				sqlItens += "	AND ite.SEQUENCIA = var.SEQUENCIAORIG ";
				sqlItens += "	Order by var.SEQUENCIAORIG ";

				QueryExecutor queryItens = contexto.getQuery();
				queryItens.setParam("NUNOTA", nuNota);
				queryItens.nativeSelect(sqlItens);

				while (queryItens.next()) {

					codTopEntrada = queryItens.getInt("CODTIPOPER");
					codTipMovEnt = queryItens.getString("TIPMOV");
					codEmpEntrada = queryItens.getInt("CODEMP");
					codProdEntrada = queryItens.getInt("CODPROD");
					loteEnt = queryItens.getString("CONTROLE");
					codLocal = queryItens.getInt("CODLOCALORIG");
					seqIte = queryItens.getInt("SEQUENCIA");
					seqIteOrigem = queryItens.getInt("SEQUENCIAORIG");
					nuNotaOrig = queryItens.getBigDecimal("NUNOTAORIG");

					// Validação da QTDE de embalagens na nota/entrada
					int qtdeAvo = 0;

					QueryExecutor queryAvo = contexto.getQuery();
					queryAvo.setParam("NUNOTA", nuNotaOrig);
					queryAvo.nativeSelect(" SELECT COUNT(AVO.IDAVO) AS QTDE FROM AD_TGFCABITEAVO AVO WHERE AVO.NUNOTA = {NUNOTA} ");

					while (queryAvo.next()) {

						qtdeAvo = queryAvo.getInt("QTDE");
					}
					queryAvo.close();

					// Zero packaging rows for the source note are reported through mostraErro.
					if (qtdeAvo == 0) {
						contexto.mostraErro("Não encontrado embalagens na tablea AD_TGFCABITEAVO, do Núm Único " + nuNotaOrig);
					}

					// Local de endereçamento do item de origem
					QueryExecutor queryLocalEnd = contexto.getQuery();
					queryLocalEnd.setParam("NUNOTA_ORIG", nuNotaOrig);
					queryLocalEnd.setParam("SEQUENCIA_ORIG", seqIteOrigem);
					queryLocalEnd.nativeSelect(" SELECT AD_IDLOCALENDERECO FROM TGFITE Where NUNOTA = {NUNOTA_ORIG} AND SEQUENCIA = {SEQUENCIA_ORIG} ");
					// The location variables are declared outside the loop, so a value from an
					// earlier item remains when this lookup matches no row.
					while (queryLocalEnd.next()) {
						codLocalEndereco = queryLocalEnd.getInt("AD_IDLOCALENDERECO");
					}
					queryLocalEnd.close();

					// Local do item na devolução
					QueryExecutor queryLocal = contexto.getQuery();
					queryLocal.setParam("NUNOTA", nuNota);
					queryLocal.setParam("CODPROD", codProdEntrada);
					queryLocal.setParam("CONTROLE", loteEnt);
					queryLocal.nativeSelect(" SELECT CODLOCALORIG FROM TGFITE Where NUNOTA = {NUNOTA} AND CODPROD = {CODPROD} AND CONTROLE = {CONTROLE} ");
					while (queryLocal.next()) {
						codLocalDev = queryLocal.getInt("CODLOCALORIG");
					}
					queryLocal.close();

					// Example: a source note of type 346 with TIPMOV "C" gives new status 10 and
					// prior status 0 and skips the quantity check. confValor stays zero here,
					// because any earlier nonzero value would already have thrown.
					if (codTopEntrada == 346 && codTipMovEnt.equals("C")) {
						statusFardo = 10;
						statusAnteriorFardo = 0;
					} else {
						// Validação Valor e Quantidade divergente da saida e entrada e altera na
						// TPRAVOMOV o status do fardo
						statusFardo = 1;
						statusAnteriorFardo = 4;

						QueryExecutor queryConfDevTotal = contexto.getQuery();
						queryConfDevTotal.setParam("NUNOTA", nuNota);
						queryConfDevTotal.setParam("NUNOTA_ORIG", nuNotaOrig);
						// The sums cover whole notes, not the current item. Example: source total
						// 12 and return total 12 give 0 and pass; a return total of 10 gives 2 and
						// throws.
						queryConfDevTotal.nativeSelect(
								" SELECT (SELECT sum(ite.QTDNEG) FROM TGFITE ite Where ite.NUNOTA = {NUNOTA}) as QTDNEG, (SELECT sum(iteOrig.QTDNEG) FROM TGFITE iteOrig Where iteOrig.NUNOTA = {NUNOTA_ORIG}) as QTDNEGORIG FROM DUAL ");
						while (queryConfDevTotal.next()) {

							ValorSaida = queryConfDevTotal.getBigDecimal("QTDNEGORIG");
							valorEntrada = queryConfDevTotal.getBigDecimal("QTDNEG");

							confValor = ValorSaida.subtract(valorEntrada);
						}
						queryConfDevTotal.close();
					}

					if (confValor.compareTo(BigDecimal.ZERO) != 0) {
						throw new Exception(" A quantidade esta divergente entre a Saida e a Entrada - " + nuNota);
					}

					// For each volume of the source item whose latest movement (matching
					// AD_SEQUENCIAATUAL) is in the prior status, this adds a row with sequence+1.
					// That row carries the new status, the current time, the source company, the
					// returning note, the returning item's location and the address. NOT EXISTS on
					// sequence+1 keeps a rerun from adding a second next movement.
					String sqlMov = " INSERT INTO AD_TPRAVOMOV ";
					sqlMov += "	   (ID, ";
					sqlMov += "		SEQUENCIA, ";
					sqlMov += "		IDSTA, ";
					sqlMov += "		DATAMOV, ";
					sqlMov += "		CODEMP, ";
					sqlMov += "		NUNOTA, ";
					sqlMov += "		CODLOCAL, ";
					sqlMov += "		CODLOCEND, ";
					sqlMov += "		DATAULTALTERACAO, ";
					sqlMov += "		USUARIOULTALTERACAO) ";
					sqlMov += "		(SELECT ID, ";
					sqlMov += "		        t.SEQUENCIA + 1, ";
					sqlMov += "		        " + statusFardo + ", "; // Status do Volume
					sqlMov += "		        sysdate, ";
					sqlMov += "		        t.CODEMP, ";
					sqlMov += "		        t.NUNOTA, ";
					sqlMov += "		        t.CODLOCAL, ";
					sqlMov += "		        t.CODLOCEND, ";
					sqlMov += "		        sysdate, ";
					sqlMov += "		        " + usuLogado + " ";
					sqlMov += "		 FROM (SELECT m.ID, ";
					sqlMov += "		              m.SEQUENCIA, ";
					sqlMov += "		              " + codEmpEntrada + " as CODEMP, ";
					sqlMov += "		              " + nuNota + " as NUNOTA, ";
					sqlMov += "		              " + codLocalDev + " as CODLOCAL, ";
					// decode keeps the movement's own address when the source item's address is 0.
					sqlMov += "		              decode(" + codLocalEndereco + ",0,m.CODLOCEND," + codLocalEndereco + ") as CODLOCEND ";
					sqlMov += "		        FROM AD_TPRAVOMOV m, ";
					sqlMov += "		             AD_TGFCABITEAVO avo, ";
					sqlMov += "		             TPRAVO a ";
					sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
					// For company 7, volumes in status 2 also qualify alongside the prior status 4.
					if(codEmp == 7 && statusAnteriorFardo == 4){
						sqlMov += " AND m.IDSTA in(2,4) ";
					} else {
						sqlMov += "		          AND m.IDSTA = " + statusAnteriorFardo + " ";
					}
					sqlMov += "		          AND avo.IDAVO = m.ID ";
					sqlMov += "		          AND  avo.NUNOTA = m.NUNOTA ";
					sqlMov += "		          AND avo.ITESEQ = {SEQNOTA} ";
					sqlMov += "		          AND a.ID = m.ID ";
					sqlMov += "		          AND a.AD_SEQUENCIAATUAL = m.SEQUENCIA ";
					sqlMov += "		          AND NOT EXISTS ";
					sqlMov += "		          (SELECT 'X' ";
					sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
					sqlMov += "				   WHERE m.id = m2.id ";
					sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";

					QueryExecutor queryInsertMov = contexto.getQuery();
					// Here {NUNOTA} binds the source note, while the returning note number goes
					// into the text as a literal.
					queryInsertMov.setParam("NUNOTA", nuNotaOrig);
					queryInsertMov.setParam("SEQNOTA", seqIteOrigem);

					System.out.println(sqlMov);

					queryInsertMov.update(sqlMov);

					queryInsertMov.close();

					// Vincula os volumes aos itens da nota
					String sqlCabAvo = " 	INSERT INTO AD_TGFCABITEAVO ";
					sqlCabAvo += "	         (IDAVO, ";
					sqlCabAvo += "	         ITESEQ, ";// seq
					sqlCabAvo += "	         NUNOTA) ";
					sqlCabAvo += "	         (SELECT t.ID, ";
					sqlCabAvo += "	                 t.SEQUENCIA, ";
					sqlCabAvo += "	                 t.NUNOTA ";
					sqlCabAvo += "	          FROM (SELECT m.ID, ";
					sqlCabAvo += "	                       I.SEQUENCIA, ";
					sqlCabAvo += "	                       m.NUNOTA ";
					sqlCabAvo += "	                 FROM AD_TPRAVOMOV m, ";
					sqlCabAvo += "	                      TGFITE i ";
					sqlCabAvo += "	                 WHERE m.NUNOTA = {NUNOTA} ";
					sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
					sqlCabAvo += "	                 AND i.SEQUENCIA = {SEQITE} ";
					sqlCabAvo += "	                 AND EXISTS (SELECT 'X' FROM AD_TGFCABITEAVO o WHERE o.IDAVO = m.ID AND o.NUNOTA = {NUNOTA_ORIG} AND o.ITESEQ = {SEQNOTA}) ";
					sqlCabAvo += "	                 AND m.IDSTA = " + statusFardo + " "; // Status do Volume
					sqlCabAvo += "	                 AND NOT EXISTS ";
					sqlCabAvo += "	                 (SELECT 'X' ";
					sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
					sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
					sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
					sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";

					QueryExecutor queryInsertCabAvo = contexto.getQuery();
					queryInsertCabAvo.setParam("NUNOTA", nuNota);
					queryInsertCabAvo.setParam("SEQITE", seqIte);
					queryInsertCabAvo.setParam("NUNOTA_ORIG", nuNotaOrig);
					queryInsertCabAvo.setParam("SEQNOTA", seqIteOrigem);
					queryInsertCabAvo.update(sqlCabAvo);
					queryInsertCabAvo.close();

				}
				queryItens.close();

				// Conta os volumes vinculados à nota de devolução
				Integer qtdeMov = 0;

				QueryExecutor queryMovAvo = contexto.getQuery();
				String sqlMovAvo = " Select COUNT(IDAVO) as QTDE ";
				sqlMovAvo += " From ( ";
				sqlMovAvo += "       Select distinct ";
				sqlMovAvo += "              NUNOTA,";
				sqlMovAvo += "              IDAVO ";
				sqlMovAvo += "      From AD_TGFCABITEAVO ";
				sqlMovAvo += "      Where NUNOTA = {NUNOTA}) ";
				queryMovAvo.setParam("NUNOTA", nuNota);
				queryMovAvo.nativeSelect(sqlMovAvo);
				while (queryMovAvo.next()) {
					qtdeMov = queryMovAvo.getInt("QTDE");
				}
				queryMovAvo.close();

				if (qtdeMov > 0) {
					mensagem.append("Nota Entrada - " + nuNota + " Qtde Volumes - " + qtdeMov + " \n");
				} else {
					mensagem.append("Erro Nota ao inserir volumes Entrada - " + nuNota + " \n");
				}

			}

		} catch (Exception e) {
			// The exception text is appended before throwMe passes the exception on. The finally
			// block still publishes the message.
			mensagem.append(e.getMessage());
			MGEModelException.throwMe(e);
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
