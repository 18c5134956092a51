package com.calvodex.servicedesk.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * A server for the tests: its own database, built from the sample home's schema, and a copy of the
 * sample home pointing at it, without what earlier runs left there. The tools run in their own JVM, as a user starts them.
 */
final class TestServer
{
    static final String DB = "servicedesk_test";
    static final String ADMIN_PASSWORD = "Admin@Backup1";
    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    final Path home;

    TestServer(Path tempDir) throws Exception
    {
        try (Connection c = DriverManager.getConnection(ADMIN_URL, "postgres", ""); Statement s = c.createStatement())
        {
            s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            s.execute("CREATE DATABASE " + DB);
        }
        sql(new String(Files.readAllBytes(Paths.get("home/db/schema.sql")), StandardCharsets.UTF_8));
        home = tempDir.resolve("home");
        Path source = Paths.get("home");
        try (Stream<Path> files = Files.walk(source))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                String relative = source.relativize(p).toString();
                Path target = home.resolve(relative);
                if (relative.matches("(backup|partialBackup|temp)(/.*)?|logs/.*\\..*|conf/cleanup_on_startup.list"))
                {
                    continue;
                }
                if (Files.isDirectory(p))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(p, target);
                }
            }
        }
        edit("conf/database_params.conf", "/servicedesk\n", "/" + DB + "\n");
    }

    void edit(String file, String from, String to) throws IOException
    {
        Path p = home.resolve(file);
        String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        Files.write(p, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Marks the database as bundled and records a stand-in process as its postmaster. */
    Process fakeBundledPostmaster() throws Exception
    {
        Process process = new ProcessBuilder("sleep", "120").start();
        Files.createDirectories(home.resolve("pgsql/data"));
        Files.write(home.resolve("pgsql/data/postmaster.pid"), (process.pid() + "\n" + home.resolve("pgsql/data") + "\n").getBytes(StandardCharsets.UTF_8));
        edit("conf/database_params.conf", "bundled.db=false", "bundled.db=true");
        return process;
    }

    static void sql(String sql) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement())
        {
            s.execute(sql);
        }
    }

    static String value(String query) throws Exception
    {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, "postgres", ""); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Starts a main class, or a single-file source program, with -Dserver.home set; returns exit code and output. */
    Run run(List<String> properties, String mainClass, String... args) throws Exception
    {
        return run(home, properties, mainClass, args);
    }

    static Run run(Path home, List<String> properties, String mainClass, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Dserver.home=" + home);
        // Nothing answers on port 1, so the server counts as down unless a test names another port.
        command.add("-Dwebserver.port=1");
        command.addAll(properties);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** The archives under a folder, searched at any depth. */
    static List<File> archives(Path folder) throws IOException
    {
        List<File> found = new ArrayList<File>();
        if (Files.exists(folder))
        {
            try (Stream<Path> files = Files.walk(folder))
            {
                files.filter(p -> p.toString().endsWith(".ezip")).forEach(p -> found.add(p.toFile()));
            }
        }
        return found;
    }

    /** Names of the entries of an archive, after checking that it opens with the password and every entry reads back. */
    static List<String> entries(File archive, String password) throws Exception
    {
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(archive, password.toCharArray()))
        {
            for (FileHeader header : zip.getFileHeaders())
            {
                if (!header.isDirectory())
                {
                    zip.getInputStream(header).readAllBytes();
                }
                names.add(header.getFileName());
            }
        }
        return names;
    }

    static final class Run
    {
        final int exitCode;
        final String output;

        Run(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString()
        {
            return "exit " + exitCode + "\n" + output;
        }
    }
}
