package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in server (not the product's code): the tile-map library's servers. The key
 * check answers ok for the keys below, the tile version for the users below, and each tile is a
 * 256 px PNG drawn here: a colour from its x, y and z with a darker edge, so neighbouring tiles and
 * levels differ. Also the analytics beacon (a 1 x 1 GIF).
 */
public class MapEndpoints implements StubServer.Endpoints {

    static final String[] KEYS = {"shufoo-map-key", "mapitan"};
    static final String[] USERS = {"YOUR_USER_ID", "YOUR_3D_USER_ID"};
    static final String TILE_VERSION = "20240401";

    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    @Override
    public void register(StubServer s) {
        s.handle("/auth/auth", ex -> {
            boolean ok = contains(KEYS, StubServer.query(ex).get("key"));
            StubServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<auth><result>"
                    + (ok ? "ok" : "ng") + "</result></auth>");
        });
        s.handle("/m2/latest/json", ex -> {
            if (contains(USERS, StubServer.query(ex).get("usr"))) {
                StubServer.send(ex, 200, "application/json", "{\"status\":\"ok\",\"result\":{\"tileVersion\":\"" + TILE_VERSION + "\"}}");
            } else {
                StubServer.send(ex, 403, "application/json", "{\"status\":\"ng\"}");
            }
        });
        s.handle("/m2/tile/", ex -> {
            Map<String, String> q = StubServer.query(ex);
            String[] zxy = ex.getRequestURI().getPath().substring("/m2/tile/".length()).replace(".png", "").split("/");
            int z = Integer.parseInt(zxy[0]);
            int x = Integer.parseInt(zxy[1]);
            int y = Integer.parseInt(zxy[2]);
            if (!contains(USERS, q.get("usr")) || z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
                StubServer.send(ex, 404, "text/plain", "no such tile");
                return;
            }
            StubServer.send(ex, 200, "image/png", tile(x, y, z));
        });
        s.handle("/__utm.gif", ex -> StubServer.send(ex, 200, "image/gif", GIF));
    }

    static byte[] tile(int x, int y, int z) throws java.io.IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Color fill = Color.getHSBColor(((x * 7 + y * 13 + z * 29) % 36) / 36f, 0.25f, 0.95f);
        Graphics2D g = image.createGraphics();
        g.setColor(fill.darker());
        g.fillRect(0, 0, 256, 256);
        g.setColor(fill);
        g.fillRect(2, 2, 252, 252);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
