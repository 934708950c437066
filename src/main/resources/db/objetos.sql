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
