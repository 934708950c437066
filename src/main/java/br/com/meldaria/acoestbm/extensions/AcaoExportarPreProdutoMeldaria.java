/*
 * Exports one selected row of AD_PRECADPRODUTOS as a product through SkwServicoVendas, then writes
 * each per-company tax row for that product and marks the source row as concluded. doAction checks
 * that exactly one row is selected, reads the header with a parameterised select, requires status
 * AGEXPORT, and calls saveProduto to get the new product code. With that code it runs
 * saveEmpresaProdutoImpostos once for each AD_PRECADPRODUTOSIMPEMP row, and only then runs the
 * UPDATE that records the code, user and export time. If anything throws after a product code
 * exists, the outer catch deletes that TGFPRO row, and the exception text becomes the return
 * message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AcaoExportarPreProdutoMeldaria implements AcaoRotinaJava 
{
	/**
	 * Reassigned at the start of every doAction call with the current context, so each run uses a
	 * service bound to its own context.
	 */
	private SkwServicoVendas skwServicoVendas;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		// The user id as text is concatenated straight into the UPDATE built below.
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal idPreCadProdutos = BigDecimal.ZERO;
		Registro[] linhas = null;
		Registro registro = null;
		Map<String, Object> pk = new HashMap<String, Object>();
		skwServicoVendas = new SkwServicoVendas(contexto);
		// Starts as an empty string so the outer catch skips the delete when saveProduto was never
		// reached; the delete check also skips a null result from saveProduto.
		String codProd = "";
		
		try {
			linhas = contexto.getLinhas(); 

			// Both selection checks throw MGEModelException, which the outer catch turns into the
			// return message.
			if( linhas.length == 0 )
			{
   				throw new MGEModelException("Selecione um Produto");
			}

			if( linhas.length > 1 )
			{
   				throw new MGEModelException("Selecione apenas um Produto");
			}

			registro = linhas[0];

			// The cast needs the grid field to hold a BigDecimal.
			idPreCadProdutos = (BigDecimal)registro.getCampo("IDPRECADPRODUTOS");
			try {
				String status = "";
				String codVol = "";
 				String nomeProduto = "";
				String usoProd = "";
				String codGrupoProd = "";
				// Always "S"; unlike the other arguments it is not read from the table.
				String usaLocal = "S";
				String marca = "";
				String referencia = "";
				String ncm = "";
				String codLocalPadrao = "";
				String codNat = "";
				String codCenCus = "";
				String consMat = "";
				String codCtaCtbEfd = "";
				String codFormPrec = "";
				String codEnqIPIEnt = "";
				String codEnqIPISai = "";
				String temIPICompra = "";
				String temIPIVenda = "";
				String codIPI	= "";
				String codEspecST = "";
				String tipSubst = "";
				String identImob = "";
				String grupoCSLL = "";
				String grupoCofins = "";
				String grupoPis = "";
				String cstIpiEnt = "";
				String cstIpiSai = "";
				String solCompra = "";
				String calculoGiro = "";
				String decQtd = "";
				String decVlr = "";
				String temCiap = "";
				
				BigDecimal estoqueMinimo = null;
				BigDecimal estoqueMaximo = null;
				
				QueryExecutor queryChave = contexto.getQuery();
				String sqlChave = " SELECT 	STATUS, CODVOL, DESCRICAO, CODGRUPOPROD, ";
				sqlChave += "				MARCA, REFERENCIA, NCM, USOPROD, ESTOQUEMINIMO, ";
				sqlChave += "				ESTOQUEMAXIMO, CODLOCALPADRAO, CODNAT, CODCENCUS,  ";
				sqlChave += "				CONSMAT, CODCTACTBEFD, CODFORMPREC,  ";
				sqlChave += "				CODENQIPIENT, CODENQIPISAI, TEMIPICOMPRA, TEMIPIVENDA, ";
				// The three group columns go through OPTION_LABEL and are read back under their
				// original aliases, so the values passed to saveProduto are whatever that function
				// returns, not the raw column values.
				sqlChave += "				CODIPI, CODESPECST, TIPSUBST, IDENTIMOB, OPTION_LABEL('AD_PRECADPRODUTOS','GRUPOCSSL', GRUPOCSSL) GRUPOCSSL, ";
				sqlChave += "				OPTION_LABEL('AD_PRECADPRODUTOS','GRUPOCOFINS', GRUPOCOFINS) GRUPOCOFINS, ";
				sqlChave += "				OPTION_LABEL('AD_PRECADPRODUTOS','GRUPOPIS', GRUPOPIS) GRUPOPIS, ";
				// NVL sends 'N' to saveProduto when TEMCIAP is null in the table.
				sqlChave += "				CSTIPIENT, CSTIPISAI, SOLCOMPRA, CALCULOGIRO, DECQTD, DECVLR, NVL(TEMCIAP,'N') TEMCIAP ";
				sqlChave += "		FROM 	AD_PRECADPRODUTOS ";
				sqlChave += "		WHERE 	IDPRECADPRODUTOS = {IDPRECADPRODUTOS} ";
				queryChave.setParam("IDPRECADPRODUTOS", idPreCadProdutos);
				queryChave.nativeSelect(sqlChave);
				// If several rows matched, the last one's values win; if none matched, status
				// stays "" and fails the AGEXPORT check below.
				while(queryChave.next()) {
					status = queryChave.getString("STATUS");
					codVol = queryChave.getString("CODVOL");
					nomeProduto = queryChave.getString("DESCRICAO");
					codGrupoProd = queryChave.getString("CODGRUPOPROD");
					marca = queryChave.getString("MARCA");
					referencia = queryChave.getString("REFERENCIA");
					ncm = queryChave.getString("NCM");
					usoProd = queryChave.getString("USOPROD");
					estoqueMinimo = queryChave.getBigDecimal("ESTOQUEMINIMO");
					estoqueMaximo = queryChave.getBigDecimal("ESTOQUEMAXIMO");
					codLocalPadrao = queryChave.getString("CODLOCALPADRAO");
					codNat = queryChave.getString("CODNAT");
					codCenCus = queryChave.getString("CODCENCUS");
					consMat = queryChave.getString("CONSMAT");
					codCtaCtbEfd = queryChave.getString("CODCTACTBEFD");
					codFormPrec = queryChave.getString("CODFORMPREC");
					codEnqIPIEnt = queryChave.getString("CODENQIPIENT");
					codEnqIPISai = queryChave.getString("CODENQIPISAI");
					temIPICompra = queryChave.getString("TEMIPICOMPRA");
					temIPIVenda = queryChave.getString("TEMIPIVENDA");
					codIPI = queryChave.getString("CODIPI");
					codEspecST = queryChave.getString("CODESPECST");
					tipSubst = queryChave.getString("TIPSUBST");
					identImob = queryChave.getString("IDENTIMOB");
					grupoCSLL = queryChave.getString("GRUPOCSSL");
					grupoCofins = queryChave.getString("GRUPOCOFINS");
					grupoPis = queryChave.getString("GRUPOPIS");
					cstIpiEnt = queryChave.getString("CSTIPIENT");
					cstIpiSai = queryChave.getString("CSTIPISAI");
					solCompra = queryChave.getString("SOLCOMPRA");
					calculoGiro = queryChave.getString("CALCULOGIRO");
					decQtd = queryChave.getString("DECQTD");
					decVlr = queryChave.getString("DECVLR");
					temCiap = queryChave.getString("TEMCIAP");

				}
				queryChave.close();
				if( "AGEXPORT".equals(status) == false )
				{
					// The message carries the pre-registration id so the user can find the row.
					contexto.mostraErro("Só é possível exportar o item para o Meldaria com o status de 'Aguardando Exportação' do Cód. "+idPreCadProdutos);
				}
				
				// Arguments are positional and must keep this order; the returned string is the
				// new product code, or null when nothing was created.
				codProd = skwServicoVendas.saveProduto(codVol, nomeProduto, usoProd, codGrupoProd, usaLocal, marca,
						   referencia, ncm, estoqueMinimo, estoqueMaximo, codLocalPadrao, codNat, codCenCus, consMat,
						   codCtaCtbEfd, codFormPrec, codEnqIPIEnt, codEnqIPISai, temIPICompra, temIPIVenda, codIPI,
						   codEspecST, tipSubst, identImob, grupoCSLL, grupoCofins, grupoPis, cstIpiEnt, cstIpiSai,
						   solCompra, calculoGiro, decQtd, decVlr, temCiap);
				
				if( codProd != null )
				{
					//atualizar o status no AD_PRECADPRODUTOS para concluído e gravar o usuário/data da exportação
					String sqlUpd = " UPDATE AD_PRECADPRODUTOS  ";
					// The UPDATE text is built here but run only after every per-company tax row
					// is saved, so a failure in that loop leaves STATUS unchanged and, through the
					// outer catch, removes the product.
					sqlUpd += "	         SET CODPROD = "+codProd;
					sqlUpd += "   			,STATUS= 'CONCLUIDO' ";
					sqlUpd += "   			,CODUSUEXPORTACAO = "+usuLogado;
					sqlUpd += "   			,DATAEXPORTACAO = SYSDATE ";
					sqlUpd += "	         WHERE IDPRECADPRODUTOS = "+idPreCadProdutos;
					//pegar da PRECADPRODUTOSIMPEMP e preencher no impostosprod do produto
					QueryExecutor queryImpInfEmp = contexto.getQuery();
					String sqlImpInfEmp = " SELECT 	CODEMP, GRUPOICMS, TEMICMS, TIPSUBST, ";
					sqlImpInfEmp += "				USOPROD, REPLACE(TIPOITEMSPED,'NULL','') TIPOITEMSPED, ALIQICMSINTEFD, ";
					sqlImpInfEmp += "				CALCDIFAL, ORIGPROD, TEMIPICOMPRA, TEMIPIVENDA, ";
					sqlImpInfEmp += "				CSTIPIENT, CSTIPISAI, CODENQIPIENT, CODENQIPISAI, ";
					sqlImpInfEmp += "				CAT1799SPRES, CODESPECST, CODCTACTBEFD, CODFCI ";
					sqlImpInfEmp += "		FROM 	AD_PRECADPRODUTOSIMPEMP ";
					sqlImpInfEmp += "		WHERE 	IDPRECADPRODUTOS = {IDPRECADPRODUTOS} ";
					queryImpInfEmp.setParam("IDPRECADPRODUTOS", idPreCadProdutos);
					queryImpInfEmp.nativeSelect(sqlImpInfEmp);
					String codEmp = "";
					String grupoIcms = "";
					String temIcms = "";
					String tipSubstDet = "";
					String usoProdDet = "";
					String tipoItemSped = "";
					BigDecimal aliqIcmsIntEfd = null;
					String calcDifal = "";
					String origProd = "";
					String temIpiCompra = "";
					String temIpiVenda = "";
					String cstIpiEntDet = "";
					String cstIpiSaiDet = "";
					String codEnqIpiEnt = "";
					String codEnqIpiSai = "";
					String cat1799spres = "";
					String codEspeCst = "";
					String codCtaCtbEfdDet = "";
					String codFci = "";
					try {
					// Each company row produces one saveEmpresaProdutoImpostos call for the new
					// codProd; with no company rows the product gets no tax entries and the UPDATE
					// still runs.
					while(queryImpInfEmp.next()) {
						codEmp = queryImpInfEmp.getString("CODEMP");
						grupoIcms = queryImpInfEmp.getString("GRUPOICMS");
						temIcms = queryImpInfEmp.getString("TEMICMS");
						tipSubstDet = queryImpInfEmp.getString("TIPSUBST");
						usoProdDet = queryImpInfEmp.getString("USOPROD");
						tipoItemSped = queryImpInfEmp.getString("TIPOITEMSPED");
						aliqIcmsIntEfd = queryImpInfEmp.getBigDecimal("ALIQICMSINTEFD");
						calcDifal = queryImpInfEmp.getString("CALCDIFAL");
						origProd = queryImpInfEmp.getString("ORIGPROD");
						temIpiCompra = queryImpInfEmp.getString("TEMIPICOMPRA");
						temIpiVenda = queryImpInfEmp.getString("TEMIPIVENDA");
						cstIpiEntDet = queryImpInfEmp.getString("CSTIPIENT");
						cstIpiSaiDet = queryImpInfEmp.getString("CSTIPISAI");
						codEnqIpiEnt = queryImpInfEmp.getString("CODENQIPIENT");
						codEnqIpiSai = queryImpInfEmp.getString("CODENQIPISAI");
						cat1799spres = queryImpInfEmp.getString("CAT1799SPRES");
						codEspeCst = queryImpInfEmp.getString("CODESPECST");
						codCtaCtbEfdDet = queryImpInfEmp.getString("CODCTACTBEFD");
						codFci = queryImpInfEmp.getString("CODFCI");
						skwServicoVendas.saveEmpresaProdutoImpostos(codProd, codEmp, grupoIcms, temIcms, tipSubstDet,
																    usoProdDet, tipoItemSped, aliqIcmsIntEfd, calcDifal, origProd,
																    temIpiCompra, temIpiVenda, cstIpiEntDet, cstIpiSaiDet, codEnqIpiEnt,
																    codEnqIpiSai, cat1799spres, codEspeCst, codCtaCtbEfdDet, codFci);
					}
					} finally {
					// Closes the query even when a save throws partway through the rows.
					queryImpInfEmp.close();
					}
					QueryExecutor queryUpd = contexto.getQuery();
					// Marks the row CONCLUIDO with the product code, user and SYSDATE; this is the
					// last database write on the success path.
					queryUpd.update(sqlUpd);
					queryUpd.close();
					mensagem.append("Produto - "+ codProd +" cadastrado com sucesso no Meldaria");	
				}
				else
				{
					contexto.mostraErro("Erro ao inserir Produto no Meldaria do Cód. "+idPreCadProdutos);
				}

			} catch (Exception e) {
				e.printStackTrace();
                // The rethrow keeps only the message, so the outer catch and the user see the text
                // but not the original exception type.
                throw new Exception(e.getMessage());
			}
		}
		catch(Exception e)
		{
			// Replaces the success text path: on failure the buffer holds only the exception
			// message.
			mensagem.append( e.getMessage() );

			// apagar produto no Meldaria
            if( codProd != null && "".equals(codProd) == false )
            {
    			// Undoes saveProduto by deleting its TGFPRO row; for example, if saving the second
    			// company's tax row throws, the product created a moment earlier is removed, while
    			// tax rows already saved are not touched by this statement.
    			String sqlDel = " DELETE TGFPRO  ";
				sqlDel += "	      WHERE CODPROD = "+codProd;
				QueryExecutor queryDel = contexto.getQuery();
				queryDel.update(sqlDel);
				queryDel.close();
            }

			contexto.setMensagemRetorno(mensagem.toString());

		}
		finally
		{
			// Runs on both paths; on success the buffer holds the "cadastrado com sucesso" line.
			contexto.setMensagemRetorno(mensagem.toString());
		}

    }

}
