/*
 * Tests that main prints each lifeform's path from domain to species in the console, both with and
 * without setIO granted. It also tests that importXML and schema validation both refuse a class
 * placed directly inside a kingdom, and that validation logs through XMLErrorHandler only when
 * asked.
 */
package com.palantir.opensource.blog.xmlPullParsing;

import static com.palantir.opensource.blog.utilities.WebStartConsoleTest.runWithSetIOGranted;
import static com.palantir.opensource.blog.utilities.WebStartConsoleTest.takeOpenConsole;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.palantir.opensource.PalantirException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LifeOnEarthXMLParserTest {

    /**
     * A class sits straight under a kingdom with no phylum between them, which both importXML and
     * the schema refuse.
     */
    static final String CLASS_UNDER_KINGDOM =
            "<lifeOnEarth><domain name='Eukaryota'><kingdom name='Animalia'>"
            + "<class name='Mammalia'/></kingdom></domain></lifeOnEarth>";

    /**
     * Each lifeform is a name line followed by eight ranks, from domain to species, joined by " :
     * ".
     */
    static final String LIFEFORMS =
            "Lifeform 'Lion':\nEukaryota : Animalia : Chordata : Mammalia : Carnivora : Felidae : Panthera : leo\n"
            + "Lifeform 'Tiger':\nEukaryota : Animalia : Chordata : Mammalia : Carnivora : Felidae : Panthera : tigris\n"
            + "Lifeform 'Human':\nEukaryota : Animalia : Chordata : Mammalia : Primates : Hominidae : Homo : sapiens\n"
            + "Lifeform 'Dog rose':\nEukaryota : Plantae : Magnoliophyta : Magnoliopsida : Rosales : Rosaceae : Rosa : canina\n";

    @Test
    public void mainListsEachLifeformOfSpecies0InTheConsole() throws Throwable {
        // The first run has no setIO permission, yet the same text is still expected in the
        // console.
        LifeOnEarthXMLParser.main(new String[0]);
        assertEquals(LIFEFORMS, takeOpenConsole().getText());

        // where setIO is granted, openConsole rewires System.out and System.err to the console
        runWithSetIOGranted(() -> LifeOnEarthXMLParser.main(new String[0]));
        assertEquals(LIFEFORMS, takeOpenConsole().getText());
    }

    @Test
    public void importXMLThrowsOnAnIllegalNesting() {
        assertThrows(PalantirException.class, () -> LifeOnEarthXMLParser.importXML(stream(CLASS_UNDER_KINGDOM)));
    }

    @Test
    public void verifyRefusesADocumentTheSchemaDoesNotAllowLoggingOnlyWhenAsked() {
        StringWriter logged = new StringWriter();
        // SimpleLayout starts each entry with its level, which the final assertion relies on.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
        XMLErrorHandler.log.addAppender(appender);
        try {
            assertThrows(PalantirException.class,
                    () -> LifeOnEarthSchema.verifyXMLInstanceDocument(stream(CLASS_UNDER_KINGDOM), false));
            // With logErrors false, validation still throws but nothing reaches the log.
            assertEquals("", logged.toString());
            assertThrows(PalantirException.class,
                    () -> LifeOnEarthSchema.verifyXMLInstanceDocument(stream(CLASS_UNDER_KINGDOM), true));
            assertTrue(logged.toString(), logged.toString().startsWith("ERROR"));
        } finally {
            // The appender is removed in finally so later tests do not write into this writer.
            XMLErrorHandler.log.removeAppender(appender);
        }
    }

    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
