/*
 * For each selected row, reads the AD_FICHACADASTRAL record by IDFICHACADASTRAL, checks its type
 * and status through contexto.mostraErro, and passes its fields to SkwServicoVendas.saveParceiro.
 * After that call returns, the record's status is updated to 'T' with a second executor.
 * Exceptions are caught and only their message is returned, so the action ends normally with the
 * error text instead of the success text.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoIncluirParceiroFicha implements AcaoRotinaJava {
	private SkwServicoVendas skwServicoVendas;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		skwServicoVendas = new SkwServicoVendas(contexto);

		@SuppressWarnings("unused")
		String codUsu = contexto.getUsuarioLogado().toString();

		StringBuffer mensagem = new StringBuffer();

		// Two executors are taken: one iterates the select while the other runs the status update
		// for the same row.
		QueryExecutor queryFichaCadastral = contexto.getQuery();
		QueryExecutor queryUpdateFichaCadastral = contexto.getQuery();
		
		try {
			Registro[] linhas = contexto.getLinhas();
			for (Registro linha : linhas) {
				try {
					// Dados principais
					BigDecimal idFichaCadastral = (BigDecimal) linha.getCampo("IDFICHACADASTRAL");
					// The derived column turns 'JURIDICA' into 'J' and every other value, null
					// included, into 'F'.
					String sqlFichaCadastral = " \tSELECT (CASE WHEN TIPOPESSOA = 'JURIDICA' THEN 'J' ELSE 'F' END) TIPOPESSOA, F.TIPOFICHA, ";
					sqlFichaCadastral += "\t\t  \t       F.RAZAOSOCIAL, F.NOMEFANTASIA, F.TIPOPESSOA, F.CNPJ, ";
					sqlFichaCadastral += "\t\t  \t       F.INSCRICAOESTADUAL, F.CODVEND, F.EMAIL, F.STATUS ";
					sqlFichaCadastral += "\t\t  \tFROM AD_FICHACADASTRAL F ";
					sqlFichaCadastral += "\t\t \tWHERE F.IDFICHACADASTRAL = {IDFICHACADASTRAL} ";

					// Efetuando a query
					queryFichaCadastral.setParam("IDFICHACADASTRAL", idFichaCadastral);
					queryFichaCadastral.nativeSelect(sqlFichaCadastral);

					while (queryFichaCadastral.next()) {
						@SuppressWarnings("unused")
						String tipoPessoa = queryFichaCadastral.getString("TIPOPESSOA");
						@SuppressWarnings("unused")
						String nomeFantasia = queryFichaCadastral.getString("NOMEFANTASIA");
						String razaoSocial = queryFichaCadastral.getString("RAZAOSOCIAL");
						String cnpj = queryFichaCadastral.getString("CNPJ");
						@SuppressWarnings("unused")
						String codVend = queryFichaCadastral.getString("CODVEND");
						String email = queryFichaCadastral.getString("EMAIL");
						String tipoFicha = queryFichaCadastral.getString("TIPOFICHA");
						String nomefantasia = queryFichaCadastral.getString("NOMEFANTASIA");
						String tipPessoa = queryFichaCadastral.getString("TIPOPESSOA");
						String inscricaoEstadual = queryFichaCadastral.getString("INSCRICAOESTADUAL");
						String codVendedor = queryFichaCadastral.getString("CODVEND");
						String status = queryFichaCadastral.getString("STATUS");
						
						// Only forms whose TIPOFICHA is exactly 'APCADASTRO' pass this check; null
						// fails it.
						if (!"APCADASTRO".equals(tipoFicha))
						{
							contexto.mostraErro("Só é possível incluir um parceiro se o tipo de fichar for Apenas Cadastro ");
						}

						// This status check runs before saveParceiro is called. A null
						// STATUS is treated as not sent.
						if (!"E".equals(status))
						{
							contexto.mostraErro("Só é possivel transmitir ficha com status de Enviado!");
						}

						// The form id is passed as a long; the boolean, 306L and null arguments
						// are the same for every form.
						skwServicoVendas.saveParceiro(razaoSocial, nomefantasia, tipPessoa, cnpj, inscricaoEstadual, codVendedor, email, null, idFichaCadastral.longValue(), true, false, 306L, null, null, null);
						queryUpdateFichaCadastral.setParam("IDFICHACADASTRAL", idFichaCadastral);
						// Runs only after saveParceiro returns without throwing, so a failed save
						// leaves the form's status unchanged.
						queryUpdateFichaCadastral.update("update ad_fichacadastral set status = 'T' where idfichacadastral = {IDFICHACADASTRAL}");
						queryUpdateFichaCadastral.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			}
			// Appended only once every selected row has been processed; on any exception the catch
			// below appends the error message instead.
			mensagem.append("Parceiro transmitido com sucesso");
		} catch (Exception e) {
			mensagem.append(e.getMessage());
		} finally {
			queryFichaCadastral.close();
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
