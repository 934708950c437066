/*
 * Builds one purchase order from the selected contract classification rows and links it to the
 * parent line's order. The first loop checks each row and sums quantity, bale count and net total,
 * keeping the contract, fixação and currency value from the first row. Inside a Jape session it
 * then reads the contract's company, nature, cost center, supplier and negotiation type, and the
 * latest versions of the operation and negotiation types. With these it creates the order header,
 * its single item and the link to the parent order through SkwServicoCompras. Last, it stamps each
 * row with the new order number and recomputes the contract status and the fixação balances with
 * SQL.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public class AcaoGerarPedidoContratoAlgodao implements AcaoRotinaJava {

	/**
	 * Operation type used for the new order header and for finding the latest TGFTOP version
	 * below.
	 */
	final BigDecimal COD_TIPOPER = new BigDecimal(251);

	public void doAction(ContextoAcao ctx) throws Exception {
		Registro[] linhas = ctx.getLinhas();
		// These three stay null until a row supplies a value, so the first non-null value wins and
		// later rows never replace it.
		BigDecimal vlrMoeda = null;
		BigDecimal codFixacao = null;
		BigDecimal numContrato = null;

		BigDecimal qtdNeg = new BigDecimal(0);
		BigDecimal vltUnitLiq = new BigDecimal(0);
		BigDecimal vltTotLiq = new BigDecimal(0);
		BigDecimal peso = new BigDecimal(0);
		BigDecimal qtdPeca = new BigDecimal(0);

		for (Registro reg : linhas) {
			// gravar do primeiro para os demais
			if (numContrato == null) {
				numContrato = (BigDecimal) reg.getCampo("NUMCONTRATO");
			}
			if (codFixacao == null) {
				codFixacao = (BigDecimal) reg.getCampo("CODFIXAMOED");
			}
			if (vlrMoeda == null) {
				vlrMoeda = (BigDecimal) reg.getCampo("VLRMOEDA");
			}

			if (reg.getCampo("CODFIXAMOED") == null) {
				ctx.mostraErro("Cód Fixação deve estar preenchido!");
			}

			if (reg.getCampo("NUPEDIDO") != null) {
				ctx.mostraErro("Pedido já gerado para a linha selecionada!");
			}

			// Each row must carry the fixação kept from the first row, because all selected rows
			// go into a single order.
			if (!codFixacao.equals((BigDecimal) reg.getCampo("CODFIXAMOED"))) {
				ctx.mostraErro("Linhas selecionadas devem ter a mesma fixação!");
			}

			if (reg.getCampo("QTDCLAS") == null) {
				ctx.mostraErro("Quantidade classificada deve ser preenchida!");
			}

			if (reg.getCampo("VLRUNTKGREAL") == null) {
				ctx.mostraErro("Valor unt em KG/real não preenchido!!");
			}

			if (reg.getCampo("QTDFARDOS") == null) {
				ctx.mostraErro("Qtd fardos classificados não preenchido!");
			}

			// gravar os totais
			BigDecimal qtdLinha = (BigDecimal) reg.getCampo("QTDCLAS");
			// Quantity and bale count are plain sums over the rows.
			qtdNeg = qtdNeg.add(qtdLinha);
			qtdPeca = qtdPeca.add((BigDecimal) reg.getCampo("QTDFARDOS"));
			// The unit price is taken from the first row and replaced only while it still equals
			// the integer zero, so later rows' prices are ignored.
			if (vltUnitLiq.equals(new BigDecimal(0))) {
				vltUnitLiq = (BigDecimal) reg.getCampo("VLRUNTKGREAL");
			}

			// Total uses the kept unit price times each row's quantity; with price 5.00 and rows
			// of 100 and 200 kg, the total is 500 + 1000 = 1500.00.
			vltTotLiq = vltTotLiq.add(vltUnitLiq.multiply(qtdLinha));
		}

		// The parent line provides the order this classification belongs to and the product for
		// the new item.
		Registro linhaPai = ctx.getLinhaPai();
		BigDecimal nuPedidoPai = (BigDecimal) linhaPai.getCampo("NUNOTA");
		BigDecimal codProd = (BigDecimal) linhaPai.getCampo("CODPROD");

		if (nuPedidoPai == null) {
			ctx.mostraErro("Não existe pedido para classficação!");
		}

		if (codProd == null) {
			ctx.mostraErro("Não existe produto para classficação!");
		}

		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
		JapeWrapper contratoDAO = JapeFactory.dao("Contrato");
		// The contract is looked up by the parent line's NUMCONTRATO, while the SQL updates below
		// use the first selected row's contract number.
		DynamicVO contratoVO = contratoDAO.findByPK(linhaPai.getCampo("NUMCONTRATO"));

		BigDecimal codEmp = contratoVO.asBigDecimal("CODEMP");
		BigDecimal codNat = contratoVO.asBigDecimal("CODNAT");
		BigDecimal codCenCus = contratoVO.asBigDecimal("CODCENCUS");
		BigDecimal codFornecedor = contratoVO.asBigDecimal("CODPARC");
		BigDecimal codTipVenda = contratoVO.asBigDecimal("CODTIPVENDA");

		JapeWrapper topDAO = JapeFactory.dao("TipoOperacao");
		// Picks the version of operation type 251 with the greatest DHALTER; get(0) throws
		// IndexOutOfBoundsException if the list is empty.
		DynamicVO topVO = (DynamicVO) ((List) topDAO
				.find("CODTIPOPER = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = ?)",
						new Object[] { COD_TIPOPER, COD_TIPOPER }))
				.get(0);

		JapeWrapper tpvDAO = JapeFactory.dao("TipoNegociacao");
		// Same latest-version lookup for the contract's negotiation type, whose DHALTER is also
		// sent to the header.
		DynamicVO tpvVO = (DynamicVO) ((List) tpvDAO
				.find("CODTIPVENDA = ? AND DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV TPV2 WHERE TPV2.CODTIPVENDA = ?)",
						new Object[] { codTipVenda, codTipVenda }))
				.get(0);

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		SkwServicoCompras skwServicoCompras = new SkwServicoCompras(ctx);
		// peso is never changed, so zero is sent for both weight arguments; fixação, currency
		// value and contract number come from the first row.
		String nuNota = skwServicoCompras.saveCabecalhoNota(null, "0", codEmp.toString(), COD_TIPOPER.toString(),
				sdf.format(topVO.asTimestamp("DHALTER")), "O", codFornecedor.toString(), "", codTipVenda.toString(),
				sdf.format(tpvVO.asTimestamp("DHALTER")), codCenCus.toString(), codNat.toString(), "1", null,
				Long.valueOf(0L), peso, peso, null, null, null, codFixacao, vlrMoeda, numContrato, 1);
		// One item holds the summed quantity, bale count and total; the returned order number is
		// parsed as an int.
		skwServicoCompras.saveItensNota(codEmp.intValue(), Integer.parseInt(nuNota), codProd.intValue(), qtdNeg,
				vltUnitLiq, vltTotLiq, qtdPeca.intValue(), 201001, "");
		// Links the new order to the parent order with the summed quantity.
		skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNota), "1", qtdNeg, nuPedidoPai.intValue(), 1);

		for (Registro reg : linhas) {
			// Setting NUPEDIDO makes a later run on the same rows fail the "already generated"
			// check.
			reg.setCampo("NUPEDIDO", nuNota);
			reg.save();
		}

		// Sets status AGUAR_FECH when classified quantity exceeds the quantity ordered on the
		// contract, otherwise keeps the current status; with 120 classified and 100 ordered it
		// becomes AGUAR_FECH.
		String sqlUpd = " \tUPDATE TCSCON con ";
		sqlUpd += "\t\tSET AD_STATUS = ";
		sqlUpd += "\t\t    (select CASE ";
		sqlUpd += "\t\t              WHEN (select nvl(sum(qtdclas), 0) ";
		sqlUpd += "\t\t                      from AD_TCSCONPREVENT pe ";
		sqlUpd += "\t\t                     where pe.numcontrato = con.numcontrato) > ";
		sqlUpd += "\t\t                   (select NVL(SUM(cp.qtdneg), 0) ";
		sqlUpd += "\t\t                      from TCSCPR cp ";
		sqlUpd += "\t\t                     where cp.numcontrato = con.numcontrato) THEN ";
		sqlUpd += "\t\t               'AGUAR_FECH' ";
		sqlUpd += "\t\t              ELSE ";
		sqlUpd += "\t\t               (SELECT c2.AD_STATUS ";
		sqlUpd += "\t\t                  FROM TCSCON c2 ";
		sqlUpd += "\t\t                 WHERE c2.numcontrato = con.numcontrato) ";
		sqlUpd += "\t\t            END ";
		sqlUpd += "\t\t       FROM DUAL) ";
		sqlUpd += "\t\t  WHERE con.numcontrato = " + numContrato;

		EnviromentUtils.updateQueryConnection(sqlUpd);

		// Runs after the rows are saved because both sums count only rows with nupedido set; with
		// QTDFIX 500 and ordered rows of 120 and 80, qtdneg becomes 200 and QTDSALDO 300.
		String sqlUpdSaldo = "\tUPDATE ad_tcsconfixmoeda fix ";
		sqlUpdSaldo += "\t\tSET fix.qtdneg   = NVL((SELECT SUM(prevent.qtdclas) ";
		sqlUpdSaldo += "\t\t                         FROM AD_TCSCONPREVENT prevent ";
		sqlUpdSaldo += "\t\t                           WHERE prevent.numcontrato = fix.numcontrato ";
		sqlUpdSaldo += "\t\t                             AND prevent.codfixamoed = fix.codfixamoed ";
		sqlUpdSaldo += "\t\t                            AND prevent.nupedido IS NOT NULL), ";
		sqlUpdSaldo += "\t\t                          0), ";
		sqlUpdSaldo += "\t\t       fix.QTDSALDO = ";
		sqlUpdSaldo += "\t\t       (NVL(fix.QTDFIX, 0) - ";
		sqlUpdSaldo += "\t\t       NVL((SELECT SUM(prevent.qtdclas) ";
		sqlUpdSaldo += "\t\t              FROM AD_TCSCONPREVENT prevent ";
		sqlUpdSaldo += "\t\t             WHERE prevent.numcontrato = fix.numcontrato ";
		sqlUpdSaldo += "\t\t               AND prevent.codfixamoed = fix.codfixamoed ";
		sqlUpdSaldo += "\t\t               AND prevent.nupedido IS NOT NULL), ";
		sqlUpdSaldo += "\t\t            0)) ";
		sqlUpdSaldo += "\t\t WHERE fix.numcontrato = " + numContrato;

		EnviromentUtils.updateQueryConnection(sqlUpdSaldo);

		ctx.setMensagemRetorno("Pedido " + nuNota + " gerado com sucesso!");
		} finally {
			// Closed in finally so the session ends even when a lookup or save throws.
			JapeSession.close(hnd);
		}
	}
}
