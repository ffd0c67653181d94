/*
 * Stand-in for the photo processing server (the "OPE API"), part of the stand-in program: not the
 * real service, and no effect art. POST /ope/process takes the form field image_process_call (the
 * app's XML call), fetches each image_url, rotates it by its rotation (degrees clockwise), crops it
 * to its rectf (fractions of the rotated photo), puts several photos side by side, scales the
 * longest side to result_size, draws the collage text and the write_text text, and keeps the
 * result as a JPEG, or as a looping GIF that slowly zooms in when animation=true. The answer is XML
 * with status OK and result_url (GET /ope/result/NAME serves it), or status Error with err_code and
 * description: -1001 unknown template, -1002 an image that cannot be fetched or read, -1004 a crop
 * rectangle that holds no pixel, -1000 any other fault of the call. Known templates are the titles
 * (and, for template_id, the ids from 100000 up) of the templates rows in the app's assets/db.sql.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

public class OpeService {
    static final String PATH = "/ope";
    static final int NO_SUCH_TEMPLATE = -1001;
    static final int BAD_IMAGE = -1002;
    static final int INVALID_RECTANGLE = -1004;
    static final int BAD_CALL = -1000;
    private static final int GIF_FRAMES = 6;
    private static final int GIF_DELAY_CS = 15;

    private final File dir;
    private final Set<String> names = new HashSet<>();
    private final Set<Long> ids = new HashSet<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ope-standin");
        thread.setDaemon(true);
        return thread;
    });

    /** An error answer. */
    static class OpeError extends Exception {
        final int code;

        OpeError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private OpeService(StandInServer s) {
        dir = new File(s.dataDir, "ope");
        loadTemplates();
    }

    static void register(StandInServer s) {
        OpeService service = new OpeService(s);
        // A call fetches its photos from this same server, so it runs off the server's thread.
        s.server.createContext(PATH + "/process", exchange -> service.workers.execute(() -> {
            try {
                service.process(exchange);
            } catch (IOException e) {
                exchange.close();
            }
        }));
        s.server.createContext(PATH + "/result/", service::serve);
    }

    /** Takes _id and title of each INSERT INTO templates VALUES (id, 'title', ...) line of db.sql. */
    private void loadTemplates() {
        try {
            File sql = new File(System.getProperty("standin.db_sql", "src/main/assets/db.sql"));
            if (!sql.isFile()) {
                System.err.println("OpeService: no " + sql + ", every template is unknown");
                return;
            }
            Matcher row = Pattern.compile("(?im)^\\s*INSERT\\s+INTO\\s+templates\\s+VALUES\\s*\\(\\s*(\\d+)\\s*,\\s*'((?:[^']|'')*)'")
                    .matcher(new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
            while (row.find()) {
                names.add(row.group(2).replace("''", "'"));
                long id = Long.parseLong(row.group(1));
                if (id >= 100000) {
                    ids.add(id - 100000);
                }
            }
        } catch (IOException e) {
            System.err.println("OpeService: templates not read: " + e);
        }
    }

    private void process(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, null, null);
            return;
        }
        Map<String, String> form = form(new String(StandInServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String call = form.get("image_process_call");
        if (call == null) {
            StandInServer.reply(exchange, 400, "text/plain", "no image_process_call".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer;
        try {
            String name = run(call);
            String host = exchange.getRequestHeaders().getFirst("Host");
            answer = "<image_process_response>\n<status>OK</status>\n<result_url>http://" + host + PATH + "/result/" + name
                    + "</result_url>\n</image_process_response>";
        } catch (OpeError e) {
            answer = "<image_process_response>\n<status>Error</status>\n<err_code>" + e.code + "</err_code>\n<description>"
                    + escape(e.getMessage()) + "</description>\n</image_process_response>";
        } catch (RuntimeException e) {
            StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.reply(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring((PATH + "/result/").length());
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            StandInServer.reply(exchange, 404, null, null);
            return;
        }
        StandInServer.reply(exchange, 200, name.endsWith(".gif") ? "image/gif" : "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Carries out the call and stores the result; gives the result's file name. */
    private String run(String call) throws OpeError, IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(call.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new OpeError(BAD_CALL, "call is not XML: " + e.getMessage());
        }
        Element root = doc.getDocumentElement();
        int size = intOf(root, "result_size", 800);
        int quality = intOf(root, "result_quality", 90);

        // the methods in their order, each as its parameters
        List<String> methodNames = new ArrayList<>();
        List<Map<String, String>> methodParams = new ArrayList<>();
        NodeList methods = root.getElementsByTagName("method");
        for (int i = 0; i < methods.getLength(); i++) {
            Element method = (Element) methods.item(i);
            methodNames.add(text(method, "name"));
            Map<String, String> params = new LinkedHashMap<>();
            for (String param : text(method, "params").split(";")) {
                int eq = param.indexOf('=');
                if (eq > 0) {
                    params.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
                }
            }
            methodParams.add(params);
        }
        if (methodNames.isEmpty()) {
            throw new OpeError(BAD_CALL, "no method");
        }
        // the template goes first, before any photo is fetched
        for (int i = 0; i < methodNames.size(); i++) {
            String name = methodNames.get(i);
            Map<String, String> params = methodParams.get(i);
            if ("collage".equals(name)) {
                if (!names.contains(params.get("template_name"))) {
                    throw new OpeError(NO_SUCH_TEMPLATE, "no template " + params.get("template_name"));
                }
            } else if ("template".equals(name)) {
                try {
                    if (!ids.contains(Long.parseLong(params.get("template_id")))) {
                        throw new OpeError(NO_SUCH_TEMPLATE, "no template " + params.get("template_id"));
                    }
                } catch (NumberFormatException e) {
                    throw new OpeError(NO_SUCH_TEMPLATE, "no template " + params.get("template_id"));
                }
            } else if (!"write_text".equals(name)) {
                throw new OpeError(BAD_CALL, "unknown method " + name);
            }
        }

        NodeList urls = root.getElementsByTagName("image_url");
        if (urls.getLength() == 0) {
            throw new OpeError(BAD_CALL, "no image_url");
        }
        BufferedImage[] photos = new BufferedImage[urls.getLength()];
        for (int i = 0; i < urls.getLength(); i++) {
            Element url = (Element) urls.item(i);
            int order = url.hasAttribute("order") ? Integer.parseInt(url.getAttribute("order").trim()) : i + 1;
            if (order < 1 || order > photos.length || photos[order - 1] != null) {
                throw new OpeError(BAD_CALL, "bad order " + order);
            }
            BufferedImage photo = rotate(fetch(url.getTextContent().trim()),
                    url.hasAttribute("rotation") ? Integer.parseInt(url.getAttribute("rotation").trim()) : 0);
            if (url.hasAttribute("rectf")) {
                photo = crop(photo, url.getAttribute("rectf"));
            }
            photos[order - 1] = photo;
        }
        BufferedImage result = fit(sideBySide(photos), size);

        boolean animated = false;
        List<String> texts = new ArrayList<>();
        for (Map<String, String> params : methodParams) {
            if ("true".equals(params.get("animation"))) {
                animated = true;
            }
            if (params.containsKey("text")) {
                texts.add(new String(Base64.getDecoder().decode(params.get("text")), StandardCharsets.UTF_8));
            }
        }

        dir.mkdirs();
        String name = UUID.randomUUID().toString();
        if (animated) {
            name += ".gif";
            writeGif(result, texts, new File(dir, name));
        } else {
            name += ".jpg";
            drawTexts(result, texts);
            writeJpeg(result, quality, new File(dir, name));
        }
        return name;
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static int intOf(Element parent, String tag, int otherwise) throws OpeError {
        String value = text(parent, tag);
        try {
            return value.isEmpty() ? otherwise : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new OpeError(BAD_CALL, tag + " " + value);
        }
    }

    private static BufferedImage fetch(String url) throws OpeError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                throw new OpeError(BAD_IMAGE, "could not fetch " + url + ": " + connection.getResponseCode());
            }
            BufferedImage image;
            try (InputStream in = connection.getInputStream()) {
                image = ImageIO.read(new ByteArrayInputStream(StandInServer.readAll(in)));
            }
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1) {
                throw new OpeError(BAD_IMAGE, "not an image: " + url);
            }
            return image;
        } catch (IOException | RuntimeException e) {
            throw new OpeError(BAD_IMAGE, "could not read " + url + ": " + e);
        }
    }

    /** Turns the photo by the degrees given, clockwise, onto a canvas that holds all of it. */
    static BufferedImage rotate(BufferedImage photo, int degrees) {
        int turn = ((degrees % 360) + 360) % 360;
        if (turn == 0) {
            return rgb(photo);
        }
        double radians = Math.toRadians(turn);
        double sin = Math.abs(Math.sin(radians));
        double cos = Math.abs(Math.cos(radians));
        int w = photo.getWidth();
        int h = photo.getHeight();
        int nw = (int) Math.round(w * cos + h * sin);
        int nh = (int) Math.round(w * sin + h * cos);
        BufferedImage out = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform t = new AffineTransform();
        t.translate(nw / 2.0, nh / 2.0);
        t.rotate(radians);
        t.translate(-w / 2.0, -h / 2.0);
        g.drawImage(photo, t, null);
        g.dispose();
        return out;
    }

    /** Crops to "(left, top, right, bottom)" given as fractions of the photo. */
    static BufferedImage crop(BufferedImage photo, String rectf) throws OpeError {
        String[] parts = rectf.replace("(", "").replace(")", "").split(",");
        if (parts.length != 4) {
            throw new OpeError(INVALID_RECTANGLE, "bad rectf " + rectf);
        }
        double[] r = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                r[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new OpeError(INVALID_RECTANGLE, "bad rectf " + rectf);
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        int left = (int) Math.round(Math.max(0, r[0]) * w);
        int top = (int) Math.round(Math.max(0, r[1]) * h);
        int right = (int) Math.round(Math.min(1, r[2]) * w);
        int bottom = (int) Math.round(Math.min(1, r[3]) * h);
        if (right - left < 1 || bottom - top < 1) {
            throw new OpeError(INVALID_RECTANGLE, "empty rectangle " + rectf);
        }
        return photo.getSubimage(left, top, right - left, bottom - top);
    }

    /** Puts the photos in a row, each scaled to the height of the lowest. */
    private static BufferedImage sideBySide(BufferedImage[] photos) {
        if (photos.length == 1) {
            return photos[0];
        }
        int height = Integer.MAX_VALUE;
        for (BufferedImage p : photos) {
            height = Math.min(height, p.getHeight());
        }
        int[] widths = new int[photos.length];
        int width = 0;
        for (int i = 0; i < photos.length; i++) {
            widths[i] = Math.max(1, (int) Math.round(photos[i].getWidth() * (double) height / photos[i].getHeight()));
            width += widths[i];
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int x = 0;
        for (int i = 0; i < photos.length; i++) {
            g.drawImage(photos[i], x, 0, widths[i], height, null);
            x += widths[i];
        }
        g.dispose();
        return out;
    }

    /** Scales the picture so that its longest side is size. */
    static BufferedImage fit(BufferedImage picture, int size) {
        double scale = (double) size / Math.max(picture.getWidth(), picture.getHeight());
        int w = Math.max(1, (int) Math.round(picture.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(picture.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static BufferedImage rgb(BufferedImage photo) {
        if (photo.getType() == BufferedImage.TYPE_INT_RGB) {
            return photo;
        }
        BufferedImage out = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(photo, 0, 0, null);
        g.dispose();
        return out;
    }

    /** Writes the texts centred near the bottom, the last lowest: white with a black outline. */
    private static void drawTexts(BufferedImage picture, List<String> texts) {
        if (texts.isEmpty()) {
            return;
        }
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, picture.getHeight() / 10));
        int y = picture.getHeight() - picture.getHeight() / 20;
        for (int i = texts.size() - 1; i >= 0; i--) {
            GlyphVector glyphs = font.createGlyphVector(g.getFontRenderContext(), texts.get(i));
            double width = glyphs.getVisualBounds().getWidth();
            Shape outline = glyphs.getOutline((float) ((picture.getWidth() - width) / 2), y);
            g.setStroke(new BasicStroke(Math.max(2, font.getSize() / 8f)));
            g.setColor(Color.BLACK);
            g.draw(outline);
            g.setColor(Color.WHITE);
            g.fill(outline);
            y -= font.getSize() * 6 / 5;
        }
        g.dispose();
    }

    private static void writeJpeg(BufferedImage picture, int quality, File file) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
        } finally {
            writer.dispose();
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    /** A looping GIF of frames that zoom in a little each, the texts on every frame. */
    private static void writeGif(BufferedImage picture, List<String> texts, File file) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            int w = picture.getWidth();
            int h = picture.getHeight();
            for (int i = 0; i < GIF_FRAMES; i++) {
                double zoom = 1 + 0.04 * i;
                int cw = (int) Math.round(w / zoom);
                int ch = (int) Math.round(h / zoom);
                BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(picture.getSubimage((w - cw) / 2, (h - ch) / 2, cw, ch), 0, 0, w, h, null);
                g.dispose();
                drawTexts(frame, texts);

                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata metadata = writer.getDefaultImageMetadata(
                        ImageTypeSpecifier.createFromRenderedImage(frame), param);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = child(root, "GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf(GIF_DELAY_CS));
                control.setAttribute("transparentColorIndex", "0");
                if (i == 0) {
                    IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                    app.setAttribute("applicationID", "NETSCAPE");
                    app.setAttribute("authenticationCode", "2.0");
                    app.setUserObject(new byte[] {1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(app);
                }
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), param);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }
}
