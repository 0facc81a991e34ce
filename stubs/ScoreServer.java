/*
 * Stand-in for the game's online score server, which is not part of this project. It registers
 * players and keeps their scores, on the JDK's HTTP server bound to localhost, and prints each
 * request it takes. Run from the project's root: java stubs/ScoreServer.java PORT FILE
 *
 * FILE keeps the players and scores across restarts, a line each, appended as they come and read
 * back at start: "player ID NAME <E-MAIL>" and "score ID RESULT". New ids follow those read.
 *
 * POST /register, body: UTF name, UTF e-mail (DataOutputStream.writeUTF); answers the new id.
 * POST /score, body: long id, then ints difficulty, level, score, kills, secrets; answers 200 for
 * a registered id and 404 for an unknown one.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{
    static final Map<Long, String> players = new HashMap<>();
    static final List<String> scores = new ArrayList<>();
    static File file;

    public static void main(String args[]) throws IOException
    {
        file = new File(args[1]);
        if(file.exists())
            for(String line : Files.readAllLines(file.toPath()))
            {
                String field[] = line.split(" ", 3);
                if(field[0].equals("player"))
                    players.put(Long.parseLong(field[1]), field[2]);
                else
                    scores.add(players.get(Long.parseLong(field[1])) + " " + field[2]);
            }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/register", ScoreServer::register);
        server.createContext("/score", ScoreServer::score);
        server.start();
        System.out.println("score server listening on localhost:" + server.getAddress().getPort() + ", "
            + players.size() + " players and " + scores.size() + " scores kept in " + file);
    }

    static synchronized void register(HttpExchange exchange) throws IOException
    {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        String player = in.readUTF() + " <" + in.readUTF() + ">";
        long id = players.size() + 1;
        players.put(id, player);
        keep("player " + id + " " + player);
        System.out.println("register " + player + ": id " + id);
        answer(exchange, 200, Long.toString(id));
    }

    static synchronized void score(HttpExchange exchange) throws IOException
    {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        long id = in.readLong();
        String result = "difficulty " + in.readInt() + " level " + in.readInt() + " score " + in.readInt()
            + " kills " + in.readInt() + " secrets " + in.readInt();
        String player = players.get(id);
        if(player == null)
        {
            System.out.println("score from unknown id " + id + " refused: " + result);
            answer(exchange, 404, "unknown player");
            return;
        }
        scores.add(player + " " + result);
        keep("score " + id + " " + result);
        System.out.println("score " + scores.size() + " kept, id " + id + " " + player + ": " + result);
        answer(exchange, 200, "OK");
    }

    static void keep(String line) throws IOException
    {
        FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true);
        out.write(line + "\n");
        out.close();
    }

    static void answer(HttpExchange exchange, int code, String text) throws IOException
    {
        byte body[] = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
