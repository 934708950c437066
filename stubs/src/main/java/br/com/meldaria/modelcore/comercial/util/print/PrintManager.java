package br.com.meldaria.modelcore.comercial.util.print;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.sps.enumeration.DocTaste;
import standin.Settings;

/**
 * Stand-in for the ERP's print manager. The printer is a device: each copy of a job becomes a file
 * in the folder of the setting {@code meldaria.impressao.pasta} (default ./impressoes), named after
 * the job ("RelatorioX_1.pdf", "RelatorioX_2.pdf" …). A filled report (DocTaste.JASPER) is printed
 * from its bytes (PDF); a document the ERP keeps under an id (DocTaste.FILE) is the file of that
 * name in the folder's subfolder {@code documentos}.
 */
public class PrintManager {

	private static final PrintManager INSTANCIA = new PrintManager();

	public static PrintManager getInstance() {
		return INSTANCIA;
	}

	/** Prints the job's copies; true once they are written. */
	public boolean print(PrintInfo info) throws IOException {
		Path pasta = Path.of(Settings.get("meldaria.impressao.pasta", "impressoes"));
		Files.createDirectories(pasta);
		byte[] documento = info.getDocument();
		String nome = info.getJobDescription() + ".pdf";
		if (info.getDocTaste() == DocTaste.FILE) {
			documento = Files.readAllBytes(pasta.resolve("documentos").resolve(info.getIdDoc()));
			nome = info.getIdDoc();
		}
		int ponto = nome.lastIndexOf('.');
		String base = ponto < 0 ? nome : nome.substring(0, ponto);
		String extensao = ponto < 0 ? "" : nome.substring(ponto);
		for (int copia = 0; copia < info.getCopies(); copia++) {
			Path arquivo;
			int n = 1;
			while (Files.exists(arquivo = pasta.resolve(base + "_" + n + extensao))) {
				n++;
			}
			Files.write(arquivo, documento);
			System.out.println("Impressora " + info.getLocalPrinterName() + ": " + arquivo);
		}
		return true;
	}
}
