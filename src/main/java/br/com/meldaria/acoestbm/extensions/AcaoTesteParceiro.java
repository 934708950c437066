/*
 * Test action that saves one partner built from hardcoded fields through
 * SkwServicoVendas.saveParceiro, ignoring the selected rows. Any failure is printed and propagated
 * to the caller.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;

public class AcaoTesteParceiro implements AcaoRotinaJava {

	private SkwServicoVendas skwServicoVendas;
	
	private String codVendedor;
	
	
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// A new service is built from each call's context, so the field always holds the service
		// of the latest call.
		skwServicoVendas = new SkwServicoVendas(contexto);
		
		String usuLogado = contexto.getUsuarioLogado().toString();		
		StringBuffer mensagem = new StringBuffer();
		
		try {
	
			Registro[] linhas = contexto.getLinhas();
			
			String nomeParceiro = "";
			String razaoParceiro = "";
			String cnpj = "";
			String tipoPessoa = ""; // F = Física, J = Juridica
			String email = "";
			String sexo = "";
			boolean isCliente = false;
			boolean isFornecedor = false;
			Long codCid = 0L;
			Long codBai = 0L;
			Long codEnd = 0L;
			
			nomeParceiro = "CLIENTE TESTE";
			razaoParceiro = "CLIENTE TESTE";
			tipoPessoa = "F";
			sexo = "M";
			cnpj = "00000000000";
			email = "cliente.teste@mail.example";
			isCliente = true;
			isFornecedor = false;
			codCid = 2L;
			codBai = 19291L;
			codEnd = 401137L;
			
			// The arguments are positional and must match the order of saveParceiro's parameters;
			// three slots are passed as null.
			skwServicoVendas.saveParceiro(razaoParceiro, nomeParceiro, tipoPessoa, cnpj, null, codVendedor, email, null, null, isCliente, isFornecedor, codCid, codBai, codEnd, sexo);
			
			System.out.println(" ENVIOU NORMAL");
			
		} catch (Exception e) {
			
			
			// Errors are printed and passed on so the user is told of the failure.
			e.printStackTrace();
			throw e;
		} 


	}

	
}
