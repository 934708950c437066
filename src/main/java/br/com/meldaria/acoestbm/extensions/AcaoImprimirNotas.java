/*
 * Collects the NUNOTA of every selected row as a long, hands the list to
 * SkwServicoVendas.imprimeDocumentos and gets back a transaction id. That id, not document bytes,
 * is sent to PrintManager as a FILE document of type NOTA for the current user. Errors are
 * appended to mensagem, which the finally block sets as the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcaoImprimirNotas implements AcaoRotinaJava {
	private SkwServicoVendas skwServicoVendas;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// The service is rebuilt from the current context on every call, overwriting the field.
		skwServicoVendas = new SkwServicoVendas(contexto);
		
		@SuppressWarnings("unused")
		String codUsu = contexto.getUsuarioLogado().toString();
		
		StringBuffer mensagem = new StringBuffer();
		@SuppressWarnings({ "unchecked", "unused" })
		Map<String, Object> pk = new HashMap();
		@SuppressWarnings("unchecked")
		List<Long> listNotas = new ArrayList();
		
		try
		{
			Registro[] linhas = contexto.getLinhas();
			 
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Nota");
			}
			
			for (Registro linha : linhas)
			{
				try
				{
					BigDecimal nuNota = (BigDecimal) linha.getCampo("NUNOTA");
					// A null NUNOTA fails here and is rethrown as a plain Exception with its
					// message; longValue drops any fractional part.
					listNotas.add(nuNota.longValue());
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			}
			
			String transactionId = skwServicoVendas.imprimeDocumentos(listNotas);
			PrintManager printManager = PrintManager.getInstance();
			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			BigDecimal userId = authInfo.getUserID();
			String userName = authInfo.getName();
			
			PrintInfo printInfo = new PrintInfo();
			printInfo.setCopies(1);
			// The print job refers to the documents only by this id; unlike report printing, no
			// bytes or printer name are set.
			printInfo.setIdDoc(transactionId);
			printInfo.setDocTaste(DocTaste.FILE);
			printInfo.setDocType(DocType.NOTA);

			printInfo.setUserId(userId);
			printInfo.setUserName(userName);
			
			printManager.print(printInfo);

		} catch (Exception e)
		{
			mensagem.append(e.getMessage());
			MGEModelException.throwMe(e);
			return;
		} finally
		{
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
