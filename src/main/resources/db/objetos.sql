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

-- Packages (TPRAVO) and their movements (AD_TPRAVOMOV), as the volume buttons rely on them: a new
-- package gets its first movement, sequence 1 at status 0, which the buttons then UPDATE by ID;
-- TPRAVO.AD_SEQUENCIAATUAL follows the package's newest movement sequence.
CREATE TRIGGER IF NOT EXISTS TRG_TPRAVO_PRIMEIRO_MOV AFTER INSERT ON TPRAVO FOR EACH ROW AS $$
org.h2.api.Trigger criar() {
    return (conn, antes, depois) -> {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, DATAMOV,"
                + " DATAULTALTERACAO, USUARIOULTALTERACAO) SELECT ID, 1, 0, SYSDATE, SYSDATE, AD_USUALT FROM TPRAVO WHERE ID = ?")) {
            ps.setObject(1, depois[0]);
            ps.executeUpdate();
        }
    };
}
$$;

CREATE TRIGGER IF NOT EXISTS TRG_TPRAVOMOV_SEQUENCIAATUAL AFTER INSERT, DELETE ON AD_TPRAVOMOV FOR EACH ROW AS $$
org.h2.api.Trigger criar() {
    return (conn, antes, depois) -> {
        Object id = depois != null ? depois[0] : antes[0];
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE TPRAVO SET AD_SEQUENCIAATUAL = (SELECT MAX(SEQUENCIA) FROM AD_TPRAVOMOV WHERE ID = ?) WHERE ID = ?")) {
            ps.setObject(1, id);
            ps.setObject(2, id);
            ps.executeUpdate();
        }
    };
}
$$;
