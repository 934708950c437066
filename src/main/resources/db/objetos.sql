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

-- Text without accents: 'Avenida São João' becomes 'Avenida Sao Joao'.
CREATE ALIAS IF NOT EXISTS FU_REMOVE_ACENTO_TBM AS $$
String semAcento(String texto) {
    return texto == null ? null : java.text.Normalizer.normalize(texto, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
}
$$;
