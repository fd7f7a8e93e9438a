/*
 * Stand-in for the currency rate server behind MainActivity's JSON_URL, which cannot be had here.
 * JDK only, run as: java stubs/CurrencyServer.java PORT FILE (FILE: see stubs/rates.txt). It answers
 * GET /api/currency/getusd with {"USD": rate, "ExchangeRateHistory": [{"Time", "TimeType", "Rate",
 * "Difference"}, ...]}, built from FILE read anew on every request, and 404 on any other path.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

public class CurrencyServer {

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/api/currency/getusd")) {
                body = json(Files.readAllLines(file)).getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Currency rate server on 127.0.0.1:" + args[0] + ", rates from " + file);
    }

    /**
     * The first line that is neither blank nor a comment holds the current USD rate; each later one a
     * past row, "Time TimeType Rate", one word each. Difference is the current rate less the row's.
     */
    static String json(List<String> lines) {
        BigDecimal usd = null;
        StringJoiner history = new StringJoiner(",", "[", "]");
        for (String line : lines) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].isEmpty() || fields[0].startsWith("#")) {
                continue;
            }
            if (usd == null) {
                usd = new BigDecimal(fields[0]);
                continue;
            }
            BigDecimal rate = new BigDecimal(fields[2]);
            history.add(String.format("{\"Time\":\"%s\",\"TimeType\":\"%s\",\"Rate\":\"%s\",\"Difference\":\"%s\"}",
                    fields[0], fields[1], rate.toPlainString(), usd.subtract(rate).toPlainString()));
        }
        return "{\"USD\":\"" + usd.toPlainString() + "\",\"ExchangeRateHistory\":" + history + "}";
    }
}
