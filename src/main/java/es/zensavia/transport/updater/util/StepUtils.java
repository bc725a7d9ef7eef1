package es.zensavia.transport.updater.util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** What the steps share: names, waits, the server's URLs and its answers. */
public final class StepUtils {

    private StepUtils() {
    }

    /** The name of a new backup folder: the time it is made. */
    public static String backupName() {
        // Includes milliseconds, so two backups made within the same second still get different
        // names.
        return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
    }

    /** Waits the given seconds. */
    public static void sleep(final int seconds) {
        try {
            // An interruption ends the wait early and keeps the interrupt flag set for the caller.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fills a URL pattern ({@code %s}) with its arguments, each encoded for a query. */
    public static String url(final String pattern, final String[] args) {
        final Object[] encoded = new Object[args.length];
        for (int n = 0; n < args.length; n++) {
            // A null argument becomes "", and spaces become "+", e.g. "my office" gives
            // "my+office".
            encoded[n] = URLEncoder.encode(StringUtils.defaultString(args[n]), StandardCharsets.UTF_8);
        }
        // Fewer arguments than %s placeholders throw MissingFormatArgumentException; extra ones
        // are ignored.
        return String.format(pattern, encoded);
    }

    /** Reads the server's answer to the check: {@code <check><proceed>true</proceed></check>}. */
    public static es.zensavia.transport.updater.d.CheckAnswer parseCheck(final String xml) throws IOException, SAXException, ParserConfigurationException {
        final NodeList proceed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("proceed");
        // Only the first proceed element counts; "TRUE" is accepted, and any other text or a
        // missing element means false.
        return new es.zensavia.transport.updater.d.CheckAnswer(proceed.getLength() > 0 && Boolean.parseBoolean(proceed.item(0).getTextContent().trim()));
    }

    /** The installation's last step: a pause that lets the started application write its files. */
    public static void pause() {
        sleep(1);
    }
}
