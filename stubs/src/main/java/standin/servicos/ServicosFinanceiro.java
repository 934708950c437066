package standin.servicos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Stand-in for the ERP's finance services: a title's write-off into a bank account (TGFFIN and its
 * movement in TGFMBC) and transfers between accounts (two movements).
 */
final class ServicosFinanceiro {

	private ServicosFinanceiro() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("financeiro.baixarTitulo", ServicosFinanceiro::baixarTitulo);
		servicos.put("financeiro.transferir", ServicosFinanceiro::transferir);
	}

	/**
	 * Writes off an open title of the company now, by VLRBAIXA into account CODCTABCOINT: the movement
	 * (origin 'F') enters the account for a receivable and leaves it for a payable; answers its NUBCO.
	 */
	private static void baixarTitulo(Pedido pedido) throws Exception {
		BigDecimal nuFin = pedido.numero("NUFIN");
		if (pedido.consultar("SELECT 1 FROM TGFFIN WHERE NUFIN = ? AND CODEMP = ?", nuFin, pedido.numero("CODEMP")) == null) {
			throw new IllegalArgumentException("Título " + nuFin + " não encontrado na empresa " + pedido.texto("CODEMP"));
		}
		if (pedido.consultar("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = ?", nuFin) != null) {
			throw new IllegalStateException("Título " + nuFin + " já baixado");
		}
		Object recDesp = pedido.consultar("SELECT RECDESP FROM TGFFIN WHERE NUFIN = ?", nuFin);
		BigDecimal codUsu = pedido.numero("CODUSUBAIXA") == null ? pedido.usuario() : pedido.numero("CODUSUBAIXA");
		BigDecimal codTipOper = pedido.numero("CODTIPOPERBAIXA");
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		BigDecimal nuBco = movimento(pedido, pedido.numero("CODCTABCOINT"), pedido.numero("CODLANC"), recDesp,
				pedido.numero("VLRBAIXA"), "F", pedido.numero("NUMNOTA"), null, codTipOper, codUsu);
		pedido.executar("UPDATE TGFFIN SET DHBAIXA = ?, VLRBAIXA = ?, CODUSUBAIXA = ?, CODTIPOPERBAIXA = ?, "
				+ "DHTIPOPERBAIXA = (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?), CODCTABCOINT = ?, NUBCO = ? "
				+ "WHERE NUFIN = ?", agora, pedido.numero("VLRBAIXA"), codUsu, codTipOper, codTipOper,
				pedido.numero("CODCTABCOINT"), nuBco, nuFin);
		pedido.responder("NUBCO", nuBco.toPlainString());
	}

	/**
	 * Moves VLRLANC from account CODCTABCOINT (launch code CODLANC) to account CODCTABCOINTDEST (launch
	 * code CODLANCDEST); answers the two movements, NUBCO and NUBCODEST.
	 */
	private static void transferir(Pedido pedido) throws Exception {
		BigDecimal origem = pedido.numero("CODCTABCOINT");
		BigDecimal destino = pedido.numero("CODCTABCOINTDEST");
		if (origem != null && origem.equals(destino)) {
			throw new IllegalArgumentException("Contas de origem e destino iguais: " + origem);
		}
		BigDecimal codUsu = pedido.numero("CODUSU") == null ? pedido.usuario() : pedido.numero("CODUSU");
		BigDecimal codTipOper = pedido.numero("CODTIPOPER");
		BigDecimal saida = movimento(pedido, origem, pedido.numero("CODLANC"), BigDecimal.ONE.negate(),
				pedido.numero("VLRLANC"), pedido.texto("ORIGMOV"), null, pedido.texto("HISTORICO"), codTipOper, codUsu);
		BigDecimal entrada = movimento(pedido, destino, pedido.numero("CODLANCDEST"), BigDecimal.ONE,
				pedido.numero("VLRLANC"), pedido.texto("ORIGMOV"), null, pedido.texto("HISTORICO"), codTipOper, codUsu);
		pedido.responder("NUBCO", saida.toPlainString());
		pedido.responder("NUBCODEST", entrada.toPlainString());
	}

	/** A movement of a registered account, of a positive value, under a registered operation type, dated now. */
	private static BigDecimal movimento(Pedido pedido, BigDecimal conta, BigDecimal codLanc, Object recDesp,
			BigDecimal valor, String origMov, BigDecimal numDoc, String historico, BigDecimal codTipOper,
			BigDecimal codUsu) throws Exception {
		if (pedido.consultar("SELECT 1 FROM TSICTA WHERE CODCTABCOINT = ?", conta) == null) {
			throw new IllegalArgumentException("Conta bancária não cadastrada: " + conta);
		}
		if (valor == null || valor.signum() <= 0) {
			throw new IllegalArgumentException("Valor do lançamento deve ser positivo: " + valor);
		}
		Object dhTipOper = pedido.consultar("SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper);
		if (dhTipOper == null) {
			throw new IllegalArgumentException("Tipo de operação não cadastrado: " + codTipOper);
		}
		BigDecimal nuBco = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUBCO), 0) + 1 FROM TGFMBC");
		pedido.executar("INSERT INTO TGFMBC (NUBCO, CODCTABCOINT, CODLANC, CODTIPOPER, CODUSU, DHTIPOPER, DTLANC, "
				+ "HISTORICO, NUMDOC, ORIGMOV, RECDESP, VLRLANC) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", nuBco, conta,
				codLanc, codTipOper, codUsu, dhTipOper, new Timestamp(System.currentTimeMillis()), historico, numDoc,
				origMov, recDesp, valor);
		return nuBco;
	}
}
