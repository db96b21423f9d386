/*
 * Stand-in for the ESC/POS receipt printer (a device, not rebuilt here). Run it as
 * `java stubs/Printer.java [port] [page.png]` (defaults 9100 and printed.png): it listens on
 * loopback, takes one connection after another, logs one line for each item it understands and
 * draws every GS v 0 raster block below the ones before it in the PNG.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class Printer {
    private static BufferedImage page;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File png = new File(args.length > 1 ? args[1] : "printed.png");
        try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            System.out.println("printer listening on port " + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream(), png);
                } catch (EOFException closed) {
                    System.out.println("connection closed");
                }
            }
        }
    }

    private static void serve(DataInputStream in, OutputStream out, File png) throws IOException {
        StringWriter text = new StringWriter();
        while (true) {
            int b = in.readUnsignedByte();
            if (b == 0x1B) {
                int c = in.readUnsignedByte();
                if (c == '@') {
                    System.out.println("reset");
                } else if (c == 't') {
                    System.out.println("code page " + in.readUnsignedByte());
                }
            } else if (b == 0x1D) {
                int c = in.readUnsignedByte();
                if (c == 'v' && in.readUnsignedByte() == '0') {
                    // The mode byte is read and dropped, so every block is drawn at one dot per
                    // bit. A real ESC/POS printer instead doubles the width, the height or both
                    // for the non-zero modes.
                    in.readUnsignedByte();
                    int widthBytes = in.readUnsignedByte() + in.readUnsignedByte() * 256;
                    int height = in.readUnsignedByte() + in.readUnsignedByte() * 256;
                    byte[] data = new byte[widthBytes * height];
                    in.readFully(data);
                    raster(widthBytes, height, data, png);
                    System.out.println("raster " + widthBytes * 8 + " x " + height);
                } else if (c == 'I') {
                    System.out.println("name asked, type " + in.readUnsignedByte());
                    out.write("_Printer stand-in\0".getBytes("US-ASCII"));
                    out.flush();
                }
            } else if (b == 0x10 && in.readUnsignedByte() == 0x04) {
                // Every status type gets the same reply byte here. A real printer answers DLE EOT
                // n with a different status byte for each n.
                System.out.println("status asked, type " + in.readUnsignedByte());
                out.write(0x12); // online, paper present
                out.flush();
            } else if (b == '\n') {
                System.out.println("text " + text);
                text.getBuffer().setLength(0);
            } else {
                text.write(b);
            }
        }
    }

    private static void raster(int widthBytes, int height, byte[] data, File png) throws IOException {
        int top = page == null ? 0 : page.getHeight();
        BufferedImage grown = new BufferedImage(Math.max(widthBytes * 8, page == null ? 0 : page.getWidth()),
                top + height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = grown.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, grown.getWidth(), grown.getHeight());
        g.drawImage(page, 0, 0, null);
        g.dispose();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < widthBytes * 8; x++) {
                if ((data[y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0) {
                    grown.setRGB(x, top + y, 0);
                }
            }
        }
        page = grown;
        ImageIO.write(page, "png", png);
    }
}
