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
