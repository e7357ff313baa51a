package dev.frogs.stellarcrates.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Starts both mods in the stand-in host with the config folder given (default: run/config) and reads lines. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(Path.of(args.length > 0 ? args[0] : "run/config"), System.out::println);
        System.out.println("[server] started; type login NAME [client], /crates ..., console /..., stop");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped() && (line = input.readLine()) != null; ) {
            host.line(line);
        }
        System.exit(0);
    }
}
