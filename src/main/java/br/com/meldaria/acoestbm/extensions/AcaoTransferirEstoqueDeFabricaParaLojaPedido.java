/*
 * Turns each selected order into a pair of fiscal notes that move its stock between two companies:
 * an exit note from company 6 and an entry note into company 8. doAction reads the order header
 * and then checks its operation and company. It takes a price factor from the sale type, requires
 * a collected volume record for every lot-controlled item, and builds, confirms and links the two
 * notes. Once both exist, it appends new movement rows for each collected volume. The note numbers
 * and confirmation flags are shared with the outer catch, which cancels or deletes whatever was
 * generated for the row that failed.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Action-button routine; the platform calls doAction once with the rows selected on screen,
 * available through contexto.getLinhas().
 */
public class AcaoTransferirEstoqueDeFabricaParaLojaPedido implements AcaoRotinaJava
{
	/**
	 * Creates note headers and items; rebuilt from the context on every doAction call.
	 */
	private SkwServicoCompras skwServicoCompras;
	/**
	 * Confirms, cancels and deletes notes; also used by the rollback in the outer catch.
	 */
	private SkwServicoProducao skwServicoProducao;

	/**
	 * Each query executor is closed in the finally block, and all of them are also closed in the
	 * catch block.
	 */
	@SuppressWarnings({ "resource", "unused" })
	public void doAction( ContextoAcao contexto ) throws Exception
	{
		skwServicoProducao = new SkwServicoProducao( contexto );
		skwServicoCompras = new SkwServicoCompras( contexto );

		StringBuffer mensagem = new StringBuffer();

		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryItensEntrada = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();

		String sql = "";
		String mensagemColeta = "";

		// These four values are declared outside the loop so that the outer catch can see which
		// notes the failing row had already created and whether they were confirmed.
		String nuNotaRetSaidaIndustriaParaLoja = "";
		boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
		String nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria = "";
		boolean nuNotaEntradaLojaConfirmada = false;

		String usuLogado = contexto.getUsuarioLogado().toString();
		try
		{
			Registro[ ] linhas = contexto.getLinhas();

			for ( Registro registro : linhas )
			{
				// Resetting at the start of each row means a failure undoes only that row's notes;
				// notes created and confirmed for earlier rows are left in place.
				nuNotaRetSaidaIndustriaParaLoja = "";
				nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
				nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria = "";
				nuNotaEntradaLojaConfirmada = false;
				try
				{
					// Fixed header codes for the exit note: company 6, movement type V, with set
					// partner, operation, sale type, cost center, nature and series. The dh*
					// strings are filled later from the database.
					int codEmpSaida = 6;
					String tipoMovimentoSaida = "V";
					String codParcSaida = "469";
					String codTipoOperSaida = "740";
					String codTipoVendaSaida = "336"; 
					String dhTipoVendaSaida = "";
					String codCencusSaida = "10408";
					String codNatSaida = "10101003";
					String dhTipOperSaida = "";
					String serieNotaSaida = "2";

					// Fixed header codes for the entry note: company 8, movement type C, with its
					// own partner, operation and sale type, and the same cost center, nature and
					// series values as the exit note.
					int codEmpEntrada = 8;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "4";
					String codTipoOperEntrada = "339";
					String codTipoVendaEntrada = "136";
					String dhTipoVendaEntrada = "";
					String codCencusEntrada = "10408";
					String codNatEntrada = "10101003";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";

					// Each element holds {avo id, codlocal, codlocend, current sequence} for one
					// collected volume, gathered across all items and consumed after both notes
					// are confirmed.
					List<Object[ ]> listApontamentoVolumesAssociados = new ArrayList<Object[ ]>();

					SimpleDateFormat formatter2 = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
					String codParcDestRet = "0";

					BigDecimal nuNota = ( BigDecimal ) registro.getCampo( "NUNOTA" );

					sql = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, ";
					sql += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
					sql += "				NVL(c.pesobruto,0) pesoBruto, statusnfe ";
					sql += "		  FROM TGFCAB c ";
					sql += "		 WHERE c.nunota = {NUNOTA} ";

					queryNota.setParam( "NUNOTA", nuNota );
					queryNota.nativeSelect( sql );

					while ( queryNota.next() )
					{
						int codEmp = queryNota.getInt( "codemp" );
						int codTipOper = queryNota.getInt( "codtipoper" );
						int codTipVenda = queryNota.getInt( "codtipvenda" );
						BigDecimal qtdVol = queryNota.getBigDecimal( "qtdvol" );
						BigDecimal pesoLiquido = queryNota.getBigDecimal( "pesoLiquido" );
						BigDecimal pesoBruto = queryNota.getBigDecimal( "pesoBruto" );

						// Rejects orders whose operation type is not 608 or whose company is not
						// 8, the company that also receives the entry note.
						if ( !"608".equals( String.valueOf( codTipOper ) ) )
						{
							contexto.mostraErro( "Só é possível realizar a transferência para a TOP 608 " );
						}

						if ( !"8".equals( String.valueOf( codEmp ) ) )
						{
							contexto.mostraErro( "Só é possível realizar a transferência de pedidos da empresa Acme Varejo Centro " );
						}

						// Returns the latest DHALTER of the two fixed operation types and the two
						// fixed sale types, plus a flag that is S when TGFPPG has a row for the
						// order's sale type with CODEMP 500.
						String sqlTipoNegociacao = " SELECT codtipvenda, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";

						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";

						sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftpv tpv ";
						sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";

						sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "      			FROM tgftpv tpv ";
						sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada, ";

						sqlTipoNegociacao += "    			NVL((	SELECT 'S' ";
						sqlTipoNegociacao += "          			FROM TGFPPG p ";
						sqlTipoNegociacao += "         				WHERE p.codtipvenda = t.codtipvenda ";
						sqlTipoNegociacao += "           				AND CODEMP = 500 ";
						sqlTipoNegociacao += "           				AND rownum = 1), ";
						sqlTipoNegociacao += "        			'N') standard ";
						sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
						sqlTipoNegociacao += "       			FROM 	Tgftpv ";
						sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
						sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";

						queryTipoNegociacao.setParam( "CODTIPVENDA", codTipVenda );
						queryTipoNegociacao.setParam( "CODTOPENTRADA", codTipoOperEntrada );
						queryTipoNegociacao.setParam( "CODTOPSAIDA", codTipoOperSaida );
						queryTipoNegociacao.setParam( "CODTIPVENDAENTRADA", codTipoVendaEntrada );
						queryTipoNegociacao.setParam( "CODTIPVENDASAIDA", codTipoVendaSaida );

						queryTipoNegociacao.nativeSelect( sqlTipoNegociacao );

						boolean possuiStandard = false;
						// If the sale type has no row, the loop never runs: the dh* strings stay
						// empty and possuiStandard stays false.
						while ( queryTipoNegociacao.next() )
						{
							possuiStandard = "S".equals( queryTipoNegociacao.getString( "standard" ) );

							dhTipOperEntrada = formatter2.format( queryTipoNegociacao.getDate( "dhAlterTopEntrada" ) );
							dhTipOperSaida = formatter2.format( queryTipoNegociacao.getDate( "dhAlterTopSaida" ) );
							dhTipoVendaEntrada = formatter2.format( queryTipoNegociacao.getDate( "dhAlterTipVendaEntrada" ) );
							dhTipoVendaSaida = formatter2.format( queryTipoNegociacao.getDate( "dhAlterTipVendaSaida" ) );
						}

						// Factor applied to every unit price on both notes: 0.97 by default, 0.50
						// when the sale type has the CODEMP 500 payment row.
						BigDecimal percDescontoValorUnitario = new BigDecimal( "0.97" );
						if ( possuiStandard )
						{
							percDescontoValorUnitario = new BigDecimal( "0.50" );
						}

						// Only items with a lot (controle not null) are selected. VLRUNITALT adds
						// substitution tax and IPI per unit to the unit price, rounded to 2
						// places; it is used only for the entry note. Example: vlrunit 10,
						// VLRSUBST 6, VLRIPI 3, QTDNEG 3 gives 10 + 2 + 1 = 13.00.
						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
						sqlItens += "		  FROM TGFCAB c, TGFITE i  ";
						sqlItens += "		 WHERE c.nunota = i.nunota ";
						sqlItens += "		   AND i.controle IS NOT NULL ";
						sqlItens += "		   AND c.nunota = " + nuNota;

						queryItensSaida.nativeSelect( sqlItens );

						// The first pass over the items only validates them and gathers volumes;
						// no note exists yet, so an error raised here needs no rollback of notes
						// for this row.
						while ( queryItensSaida.next() )
						{
							int sequencia = queryItensSaida.getInt( "sequencia" );

							// Finds the volumes linked to this order item whose current sequence
							// points at a movement with idsta 3, together with that movement's
							// location and address.
							String sqlNotaItemAvo = "	SELECT 	cia.NUNOTA, avo.id, mov.codlocal, mov.codlocend, mov.sequencia ";
							sqlNotaItemAvo += "	  		FROM 	AD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "	  				TPRAVO avo, ";
							sqlNotaItemAvo += "	  				AD_TPRAVOMOV mov  ";
							sqlNotaItemAvo += "	 		WHERE 	cia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "	   			AND avo.id = mov.id ";
							sqlNotaItemAvo += "	   			AND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "	   			AND mov.idsta = 3 ";
							sqlNotaItemAvo += "	   			AND avo.id = cia.idavo ";
							sqlNotaItemAvo += "	   			AND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "	   			AND cia.ITESEQ = {ITESEQ} ";

							queryNotaItemAvo.setParam( "NUNOTA", nuNota );
							queryNotaItemAvo.setParam( "ITESEQ", sequencia );

							queryNotaItemAvo.nativeSelect( sqlNotaItemAvo );

							boolean possuiNotaItemAvo = false;
							while ( queryNotaItemAvo.next() )
							{
								int idAvo = queryNotaItemAvo.getInt( "id" );
								int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt( "sequencia" );
								String codLocal = queryNotaItemAvo.getString( "codlocal" );
								String codLocend = queryNotaItemAvo.getString( "codlocend" );

								Object[ ] objApontamento = new Object[ 4 ];
								objApontamento[ 0 ] = idAvo;
								objApontamento[ 1 ] = codLocal;
								objApontamento[ 2 ] = codLocend;
								objApontamento[ 3 ] = sequenciaAtualEmbalagem;

								listApontamentoVolumesAssociados.add( objApontamento );

								possuiNotaItemAvo = true;
							}
							// An item with no matching volume stops the transfer with a message
							// naming the order and item sequence.
							if(!possuiNotaItemAvo){
								contexto.mostraErro("Não foi realizado coleta conferida para a nota: "+nuNota+" e sequencia: "+sequencia);						
							}
						}
						// Creates the exit note header and returns its NUNOTA as a string. The
						// volume count is the order's qtdvol truncated to a whole number, and the
						// weights are copied unchanged.
						nuNotaRetSaidaIndustriaParaLoja = skwServicoCompras.saveCabecalhoNota( null, "0", String.valueOf( codEmpSaida ), codTipoOperSaida, dhTipOperSaida, tipoMovimentoSaida, codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida, codNatSaida, serieNotaSaida, "", ( long ) qtdVol.longValue(), pesoLiquido, pesoBruto, "", null, "" );

						queryItensSaida.setParam( "NUNOTA", nuNota );
						queryItensSaida.nativeSelect( sqlItens );

						// Second pass over the same items builds the exit note lines from the
						// plain vlrunit.
						while ( queryItensSaida.next() )
						{
							int codLocalOrig = queryItensSaida.getInt( "codlocalorig" );
							BigDecimal qtdNegSaida = queryItensSaida.getBigDecimal( "qtdneg" );
							BigDecimal vltUnitLiq = queryItensSaida.getBigDecimal( "vlrunit" );
							int qtdVolIteSaida = queryItensSaida.getInt( "QTDVOL" );
							
							BigDecimal vltUnitLiqSaida = vltUnitLiq.multiply( percDescontoValorUnitario );
							// The unit price is truncated, not rounded. Example: 10.37 × 0.97 =
							// 10.0589 becomes 10.05. With quantity 3 the total is 30.15, also
							// truncated to 2 places.
							vltUnitLiqSaida = vltUnitLiqSaida.setScale( 2, BigDecimal.ROUND_DOWN );

							BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply( qtdNegSaida );
							vltTotLiqSaida = vltTotLiqSaida.setScale( 2, BigDecimal.ROUND_DOWN );

							int codProdutoSaida = queryItensSaida.getInt( "codprod" );
							String nroLoteSaida = queryItensSaida.getString( "controle" );

							skwServicoCompras.saveItensNota( codEmpSaida, Integer.parseInt( nuNotaRetSaidaIndustriaParaLoja ), codProdutoSaida, qtdNegSaida, vltUnitLiqSaida, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida );
						}

						// The flag is set right after confirmation so that the rollback knows to
						// cancel this note instead of deleting it.
						skwServicoProducao.confirmarNota( new Long( nuNotaRetSaidaIndustriaParaLoja ) );
						nuNotaRetSaidaIndustriaParaLojaConfirmada = true;
						mensagemColeta += ", NF Saida Acme Produção para Acme Varejo Centro: " + nuNotaRetSaidaIndustriaParaLoja;

						// Reads the fiscal number and NF-e key given to the exit note on
						// confirmation; both go into the entry note header so the two notes are
						// tied together. If no row comes back, both stay empty.
						String sqlNotaRetSaidaIndustriaParaLoja = " SELECT c.NUMNOTA, c.chavenfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";

						queryNotaSaidaFabricaParaLoja.setParam( "NUNOTA", nuNotaRetSaidaIndustriaParaLoja );
						queryNotaSaidaFabricaParaLoja.nativeSelect( sqlNotaRetSaidaIndustriaParaLoja );

						String chaveNFSaida = "", numNotaSaida = "";
						while ( queryNotaSaidaFabricaParaLoja.next() )
						{
							chaveNFSaida = queryNotaSaidaFabricaParaLoja.getString( "chavenfe" );
							numNotaSaida = queryNotaSaidaFabricaParaLoja.getString( "NUMNOTA" );
						}

						nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria = skwServicoCompras.saveCabecalhoNota( null, numNotaSaida, String.valueOf( codEmpEntrada ), codTipoOperEntrada, dhTipOperEntrada, tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada, codNatEntrada, serieNotaEntrada, chaveNFSaida, ( long ) qtdVol.longValue(), pesoLiquido, pesoBruto, "", null, "" );

						// Entry lines are read through a separate JDBC connection. The connection
						// is closed in the finally block whether or not the loop succeeds.
						Connection connection = EnviromentUtils.conectarMeldaria();
						try
						{
							PreparedStatement preparedStatement = connection.prepareStatement( sqlItens );
							ResultSet resultSet = preparedStatement.executeQuery();
							while ( resultSet.next() )
							{
								int codLocalOrigEntrada = resultSet.getInt( "codlocalorig" );
								BigDecimal qtdNegEntrada = resultSet.getBigDecimal( "qtdneg" );
								BigDecimal vltUnitLiq = resultSet.getBigDecimal( "VLRUNITALT" );
								int qtdVolIteEntrada = resultSet.getInt( "QTDVOL" );
								
								// Unlike the exit note, entry prices are not truncated. Example:
								// VLRUNITALT 13.00 × 0.97 = 12.6100, and the total for quantity 3
								// is 37.8300, so the two notes can differ in value.
								BigDecimal vltUnitLiqEntrada = vltUnitLiq.multiply( percDescontoValorUnitario );

								BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply( qtdNegEntrada );

								int codProdutoEntrada = resultSet.getInt( "codprod" );
								String nroLoteEntrada = resultSet.getString( "controle" );

								skwServicoCompras.saveItensNota( codEmpEntrada, Integer.parseInt( nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria ), codProdutoEntrada, qtdNegEntrada, vltUnitLiqEntrada, vltTotLiqEntrada, qtdVolIteEntrada, codLocalOrigEntrada, nroLoteEntrada );
							}
							resultSet.close();
							preparedStatement.close();
						}
						catch ( Exception e )
						{
							e.printStackTrace();
							throw new Exception( e.getMessage() );
						}
						finally
						{
							connection.close();
						}
						// The entry flag is set only after confirmation; a failure before this
						// point leads to the entry note being deleted rather than cancelled.
						skwServicoProducao.confirmarNota( new Long( nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria ) );
						nuNotaEntradaLojaConfirmada = true;
						mensagemColeta += ", NF Entrada Acme Varejo Centro de Acme Produção: " + nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria;


						// Each collected volume gets two new movement rows with idsta 3 and
						// company 8. The first, at sequence + 1, points to the entry note; the
						// second, at sequence + 2, points back to the original order. Example:
						// current sequence 5 gives rows 6 and 7.
						for ( Object[ ] objApontamentoCol : listApontamentoVolumesAssociados )
						{
							int idAvo = ( int ) objApontamentoCol[0];
							String codLocal = ( String ) objApontamentoCol[1];
							String codLocend = ( String ) objApontamentoCol[2];
							int sequenciaAtualEmbalagem = ( int ) objApontamentoCol[3];
							String idStaParaAtualizar = "3";
							// Values are concatenated straight into the statement; codLocal and
							// codLocend go in unquoted.
							String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo + ", " + ( sequenciaAtualEmbalagem + 1 ) + ", " + idStaParaAtualizar + ", sysdate " + ", " + codEmpEntrada + ", " + nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria + ", " + codLocal + ", " + codLocend + ", " + usuLogado + ", sysdate )";
							EnviromentUtils.updateQueryConnection( sqlInsertTprAvoMov );

							String sqlInsertTprAvoMov2 = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo + ", " + ( sequenciaAtualEmbalagem + 2 ) + ", " + idStaParaAtualizar + ", sysdate " + ", " + codEmpEntrada + ", " + nuNota + ", " + codLocal + ", " + codLocend + ", " + usuLogado + ", sysdate )";
							EnviromentUtils.updateQueryConnection( sqlInsertTprAvoMov2 );
						}
					}
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					throw new Exception( e.getMessage() );
				}
			}
			// Reached only when every row succeeds. The message lists each note created, with
			// numbers from all rows.
			mensagem.append( "Transferência realizada com sucesso " + mensagemColeta );
		}
		catch ( Exception e )
		{
			// desfaz as notas já geradas: a de saída é cancelada se já confirmada, senão excluída
			if ( !"".equals( nuNotaRetSaidaIndustriaParaLoja ) )
			{
				if ( nuNotaRetSaidaIndustriaParaLojaConfirmada )
				{
					skwServicoProducao.cancelarNota( new Long( nuNotaRetSaidaIndustriaParaLoja ), "Cancelamento automatico por falha na transferencia da fabrica para loja" );
				}
				else
				{
					skwServicoProducao.excluirNotas( new Long( nuNotaRetSaidaIndustriaParaLoja ) );
				}
			}

			// The entry note is handled the same way.
			if ( !"".equals( nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria ) )
			{
				if ( nuNotaEntradaLojaConfirmada )
				{
					skwServicoProducao.cancelarNota( new Long( nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria ), "Cancelamento automatico por falha na transferencia da fabrica para loja" );
				}
				else
				{
					skwServicoProducao.excluirNotas( new Long( nuNotaRetEntradaFilatiMaracanauDeFilatiIndustria ) );
				}
			}

			// The queries are closed here and are closed again in the finally block.
			queryNota.close();
			queryItensSaida.close();
			queryItensEntrada.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();

			mensagem.append( e.getMessage() );
		}
		finally
		{
			// The finally block sets the return message in both outcomes: the success text with
			// the note list, or the error text from the catch.
			contexto.setMensagemRetorno( mensagem.toString() );

			queryNota.close();
			queryItensSaida.close();
			queryItensEntrada.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
		}
	}
}
