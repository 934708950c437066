-- The project's own database objects: functions, views and triggers the extensions rely on.
-- Written for the stand-in database (H2 in Oracle mode); rerunnable.

-- Value of a note for the loyalty club: the note's total value.
CREATE ALIAS IF NOT EXISTS FU_VLR_NOTA_COM_STD AS $$
java.math.BigDecimal valorNota(java.sql.Connection conn, java.math.BigDecimal nuNota) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT VLRNOTA FROM TGFCAB WHERE NUNOTA = ?")) {
        ps.setBigDecimal(1, nuNota);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getBigDecimal(1) : null;
        }
    }
}
$$;

-- Items of confirmed sales and returns, with the partner's head office and the weight sold.
CREATE OR REPLACE VIEW VW_NOTA_ITEM_FATURADO AS
SELECT NVL(PAR.CODPARCMATRIZ, PAR.CODPARC) AS CODPARCMATRIZ,
       CAB.NUNOTA,
       CAB.DTNEG AS DATA,
       CAB.TIPMOV,
       ITE.QTDNEG AS PESO,
       CAB.CODEMP,
       CAB.CODTIPOPER,
       CAB.DHTIPOPER AS DHALTEROPER
  FROM TGFCAB CAB
 INNER JOIN TGFITE ITE ON ITE.NUNOTA = CAB.NUNOTA
 INNER JOIN TGFPAR PAR ON PAR.CODPARC = CAB.CODPARC
 WHERE CAB.STATUSNOTA = 'L'
   AND CAB.TIPMOV IN ('V', 'D');

-- Head-office partners invoiced in the last 365 days by club companies, with the loyalty category
-- of the band their net value falls in (null when no band in force covers it).
CREATE OR REPLACE VIEW VW_BASE_CARTAO_FID AS
SELECT T.CODPARCMATRIZ, FAI.IDFIDCAT
  FROM (SELECT N.CODPARCMATRIZ,
               SUM(CASE WHEN N.TIPMOV = 'D' THEN -N.VLRNOTA ELSE N.VLRNOTA END) AS VALOR
          FROM (SELECT DISTINCT V.CODPARCMATRIZ, V.NUNOTA, V.TIPMOV, NVL(FU_VLR_NOTA_COM_STD(V.NUNOTA), 0) AS VLRNOTA
                  FROM VW_NOTA_ITEM_FATURADO V
                 INNER JOIN TSIEMP EMP ON EMP.CODEMP = V.CODEMP AND EMP.AD_FAZPARTECLUBEBENEFICIO = 'S'
                 WHERE TRUNC(V.DATA) BETWEEN CURRENT_DATE - 365 AND CURRENT_DATE) N
         GROUP BY N.CODPARCMATRIZ) T
  LEFT JOIN AD_FIDCATFAI FAI
    ON CURRENT_DATE BETWEEN TRUNC(FAI.DTVIGENCIAINI) AND TRUNC(FAI.DTVIGENCIAFIM)
   AND TRUNC(T.VALOR) BETWEEN TRUNC(FAI.VALORMIN) AND TRUNC(FAI.VALORMAX);

-- Open titles of confirmed notes that have an NF-e key, with what their automatic write-off takes:
-- the title's bank account, the user who entered the note, and the write-off operation type 1100
-- and launch code 22 (those of the advance write-off button).
CREATE OR REPLACE VIEW VW_NOTAS_PEN_BAIXAAUT_TBM AS
SELECT FIN.NUFIN,
       FIN.CODEMP,
       FIN.NUMNOTA,
       FIN.VLRDESDOB,
       FIN.CODCTABCOINT,
       CAB.CHAVENFE,
       CAB.CODUSUINC AS CODUSUBAIXA,
       1100 AS CODTIPOPERBAIXA,
       22 AS CODLAN
  FROM TGFFIN FIN
 INNER JOIN TGFCAB CAB ON CAB.NUNOTA = FIN.NUNOTA
 WHERE FIN.DHBAIXA IS NULL
   AND CAB.STATUSNOTA = 'L'
   AND CAB.CHAVENFE IS NOT NULL;

-- Cashback balance of a partner: the sum of its cards' extract entries that are available
-- (DISPONIVEL). The code passes 1 as the second argument; this plain form does not use it.
CREATE ALIAS IF NOT EXISTS FU_GET_SALDO_BENEF_FILATI AS $$
java.math.BigDecimal saldo(java.sql.Connection conn, java.math.BigDecimal codParc, java.math.BigDecimal tipo) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT NVL(SUM(EXT.VALOR), 0) FROM AD_CARTAOFIDEXTRATO EXT"
            + " INNER JOIN AD_CARTAOFID FID ON FID.IDCARTAOFID = EXT.IDCARTAOFID WHERE FID.CODPARC = ? AND EXT.STATUS = 'DISPONIVEL'")) {
        ps.setBigDecimal(1, codParc);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getBigDecimal(1);
        }
    }
}
$$;

-- Pending approver of a note, for the buttons that confirm notes (AcaoEntradaVendaFutura,
-- AcaoSaidaArmazensFio, AcaoEntradaArmazensFio): the user who must grant a release of the note still
-- pending in TSILIB, or that release's event while it has no user; null when nothing is pending.
CREATE ALIAS IF NOT EXISTS FU_EVENTO_COMERCIAL_TBM AS $$
String aprovador(java.sql.Connection conn, java.math.BigDecimal nuNota) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement(
            "SELECT NVL(U.NOMEUSU, 'Evento ' || L.EVENTO) FROM TSILIB L LEFT JOIN TSIUSU U ON U.CODUSU = L.CODUSULIB"
            + " WHERE L.TABELA = 'TGFCAB' AND L.NUCHAVE = ? AND L.DHLIB IS NULL ORDER BY L.EVENTO")) {
        ps.setBigDecimal(1, nuNota);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
$$;

-- Package moves, for the buttons that register and collect packages (AcaoDevolucaoManualOracle,
-- AcaoColetarPedido): a new package (TPRAVO) starts with move 1 in stock (IDSTA 1), and its
-- AD_SEQUENCIAATUAL follows its newest move as moves are inserted or deleted. The trigger is built
-- as a proxy of H2's trigger interface, so its source compiles without H2 on the compiler's path.
CREATE TRIGGER IF NOT EXISTS TRG_TPRAVO_PRIMEIRO_MOV AFTER INSERT ON TPRAVO FOR EACH ROW AS $$
Object create() throws Exception {
    Class<?> gatilho = Class.forName("org.h2.api.Trigger", true, Thread.currentThread().getContextClassLoader());
    return java.lang.reflect.Proxy.newProxyInstance(gatilho.getClassLoader(), new Class<?>[] { gatilho }, (proxy, metodo, args) -> {
        if (metodo.getName().equals("fire")) {
            try (java.sql.PreparedStatement ps = ((java.sql.Connection) args[0]).prepareStatement(
                    "INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, DATAMOV) VALUES (?, 1, 1, CURRENT_TIMESTAMP)")) {
                ps.setObject(1, ((Object[]) args[2])[0]);
                ps.executeUpdate();
            }
        }
        return null;
    });
}
$$;

CREATE TRIGGER IF NOT EXISTS TRG_AD_TPRAVOMOV_ATUAL AFTER INSERT, DELETE ON AD_TPRAVOMOV FOR EACH ROW AS $$
Object create() throws Exception {
    Class<?> gatilho = Class.forName("org.h2.api.Trigger", true, Thread.currentThread().getContextClassLoader());
    return java.lang.reflect.Proxy.newProxyInstance(gatilho.getClassLoader(), new Class<?>[] { gatilho }, (proxy, metodo, args) -> {
        if (metodo.getName().equals("fire")) {
            Object id = ((Object[]) (args[2] != null ? args[2] : args[1]))[0];
            try (java.sql.PreparedStatement ps = ((java.sql.Connection) args[0]).prepareStatement("UPDATE TPRAVO SET AD_SEQUENCIAATUAL ="
                    + " NVL((SELECT MAX(SEQUENCIA) FROM AD_TPRAVOMOV WHERE ID = ?), AD_SEQUENCIAATUAL) WHERE ID = ?")) {
                ps.setObject(1, id);
                ps.setObject(2, id);
                ps.executeUpdate();
            }
        }
        return null;
    });
}
$$;

-- Stock of each product for the representative stock report (AcaoImprimirEstoqueRepresentante):
-- one row per source, summed by the report's query: the stock on hand (TGFEST), the quantity still
-- pending in open sales orders, and the quantity to produce in production orders in process started
-- this month.
CREATE OR REPLACE VIEW VW_ESTOQUE_DISPONIVEL_TBM AS
SELECT EST.CODPROD, PRO.AD_DESCR_COMERCIAL, EST.ESTOQUE AS ESTOQUE_DISPONIVEL,
       0 AS PEDIDOS_ABERTOS, 0 AS EM_PROCESSO_MES_ATUAL
  FROM TGFEST EST
 INNER JOIN TGFPRO PRO ON PRO.CODPROD = EST.CODPROD
UNION ALL
SELECT ITE.CODPROD, PRO.AD_DESCR_COMERCIAL, 0, ITE.QTDNEG - NVL(ITE.QTDENTREGUE, 0), 0
  FROM TGFITE ITE
 INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA
 INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD
 WHERE CAB.TIPMOV = 'P'
   AND ITE.PENDENTE = 'S'
UNION ALL
SELECT IPA.CODPRODPA, PRO.AD_DESCR_COMERCIAL, 0, 0, IPA.QTDPRODUZIR
  FROM TPRIPA IPA
 INNER JOIN TPRIPROC IPROC ON IPROC.IDIPROC = IPA.IDIPROC
 INNER JOIN TGFPRO PRO ON PRO.CODPROD = IPA.CODPRODPA
 WHERE IPROC.STATUSPROC IN ('A', 'R')
   AND TO_CHAR(IPROC.DHINICIO, 'YYYYMM') = TO_CHAR(CURRENT_DATE, 'YYYYMM');

-- Commissions settled, per company, seller and settlement date, with the seller's own partner
-- (the one the commission note is made out to).
CREATE OR REPLACE VIEW VW_COM_APU_TBM AS
SELECT APU.CODEMP, APU.CODVEND, VEN.CODPARC, APU.DATALIQUI, APU.VLR_COM_VEN
  FROM AD_APUCOM APU
 INNER JOIN TGFVEN VEN ON VEN.CODVEND = APU.CODVEND;

-- Classified lots of a contract's delivery forecasts not yet in the forecast's order: the lot's
-- weight, bales and stock location, priced at the forecast's unit value, with the contract's order
-- as the related note.
CREATE OR REPLACE VIEW VW_ITENS_CONTR_INCLUIR_TBM AS
SELECT LOT.NUMCONTRATO, LOT.CODPEVENT, LOT.CODCLAS, LOT.CODCLASLOT,
       CON.CODEMP, CON.NUNOTA AS NOTA_RELACIONADA, PRE.NUPEDIDO AS NOTA_PEDIDO, CON.CODPROD,
       LOT.LOTE, LOT.PESO AS QTD, LOT.QTDFARDOS AS QTD_VOLUMES, LOT.CODLOCAL AS CODLOCALORIG,
       PRE.VLRUNTKGREAL AS VALOR_UNITARIO, ROUND(LOT.PESO * PRE.VLRUNTKGREAL, 2) AS VALOR_TOTAL
  FROM AD_TCSCONCLASLOT LOT
 INNER JOIN AD_TCSCONPREVENT PRE ON PRE.NUMCONTRATO = LOT.NUMCONTRATO AND PRE.CODPEVENT = LOT.CODPEVENT
 INNER JOIN TCSCON CON ON CON.NUMCONTRATO = LOT.NUMCONTRATO
 WHERE LOT.ITESEQ IS NULL
   AND PRE.NUPEDIDO IS NOT NULL;

-- Text without accents: 'Avenida São João' becomes 'Avenida Sao Joao'.
CREATE ALIAS IF NOT EXISTS FU_REMOVE_ACENTO_TBM AS $$
String semAcento(String texto) {
    return texto == null ? null : java.text.Normalizer.normalize(texto, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
}
$$;

-- Open sales orders: each pending item line of an order (TIPMOV 'P'), with the quantity still
-- to deliver and the order's billing date.
CREATE OR REPLACE VIEW VW_PEDIDOS_ABERTOS_TBM AS
SELECT CAB.NUNOTA AS PEDIDO, ITE.SEQUENCIA, CAB.CODEMP, CAB.CODTIPOPER, ITE.CODPROD,
       ITE.QTDNEG - NVL(ITE.QTDENTREGUE, 0) AS QTD_PENDENTE, CAB.DTFATUR AS DATA_FATURAMENTO
  FROM TGFITE ITE
 INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA
 WHERE CAB.TIPMOV = 'P'
   AND ITE.PENDENTE = 'S';
