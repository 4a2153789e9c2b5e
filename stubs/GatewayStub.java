/*
 * Stand-in for the operator's WAP gateway and the hosts behind it, for runs and tests on this
 * machine. It is not the real service: it serves on 127.0.0.1 only, at the port given on its
 * command line, whatever host the X-Online-Host header names.
 *   GET /png/N.png  answers a 240x320 PNG that it draws for picture N
 *   POST <any path> answers its own request body back (the unnamed service behind
 *                   HttpLoader's request cycle)
 * Start: java stubs/GatewayStub.java 8080   (then start the game with -Dwap.gateway=http://127.0.0.1:8080/)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class GatewayStub {
    private static final Pattern PICTURE = Pattern.compile("/png/(\\d+)\\.png");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", GatewayStub::handle);
        server.start();
        System.out.println("gateway stand-in on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = exchange.getRequestBody().readAllBytes();
            type = "text/plain; charset=UTF-8";
        } else {
            Matcher picture = PICTURE.matcher(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !picture.matches()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = drawPicture(Integer.parseInt(picture.group(1)));
            type = "image/png";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A plain picture: a colour picked from n and the number itself in the middle. */
    private static byte[] drawPicture(int n) throws IOException {
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n * 0.13f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, 240, 320);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 96));
        String text = String.valueOf(n);
        g.drawString(text, (240 - g.getFontMetrics().stringWidth(text)) / 2, 190);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
