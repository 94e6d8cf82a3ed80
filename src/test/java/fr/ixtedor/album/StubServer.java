/*
 * Starts the stand-in gallery server (stubs/server.py) with a fresh data folder before a test
 * class and stops it after, so tests reach https://photos-sync.example through stubs/hosts and the
 * stub's trust store (surefire's argLine). Used as a @ClassRule.
 */
package fr.ixtedor.album;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.rules.ExternalResource;

/** Le serveur de remplacement, lancé pour une classe de tests. */
final class StubServer extends ExternalResource {
    private Process process;
    private Path data;

    /** Lance le serveur et attend sa ligne « listening ». */
    @Override protected void before() throws Throwable {
        data = Files.createTempDirectory("stub");
        process = new ProcessBuilder("python3", "stubs/server.py", data.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.startsWith("listening")) {
            after();
            throw new IllegalStateException("stubs/server.py did not start: " + line);
        }
    }

    /** Arrête le serveur et efface son dossier de données. */
    @Override protected void after() {
        process.destroy();
        try {
            process.waitFor();
            Files.walk(data).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception ignored) {
        }
    }
}
