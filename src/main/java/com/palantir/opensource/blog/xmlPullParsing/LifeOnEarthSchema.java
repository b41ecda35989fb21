package com.palantir.opensource.blog.xmlPullParsing;

import com.palantir.opensource.PalantirException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * The lifeOnEarth W3C XML Schema (lifeOnEarth.xsd on the classpath),
 * used to validate instance documents before they are parsed.
 *
 */

public class LifeOnEarthSchema {

    /**
     * Validate an XML instance document against the lifeOnEarth schema
     * @param xmlStream the xml document to validate
     * @param logErrors true iff validation errors should be logged
     * @throws PalantirException if the document does not validate, or the document or schema cannot be read
     */
    public static void verifyXMLInstanceDocument(InputStream xmlStream, boolean logErrors) throws PalantirException {
        // Only the schema stream is closed here; xmlStream stays open and is the caller's to
        // close.
        try (InputStream schema = LifeOnEarthSchema.class.getResourceAsStream("/lifeOnEarth.xsd")) {
            Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(new StreamSource(schema)).newValidator();
            // The handler decides only whether errors are logged. With logErrors false, an invalid
            // document is still refused, just silently.
            validator.setErrorHandler(XMLErrorHandler.getInstance(logErrors));
            // Any validation error surfaces as a SAXException and is rethrown as a
            // PalantirException.
            validator.validate(new StreamSource(xmlStream));
        } catch (SAXException e) {
            throw new PalantirException("Could not validate document as lifeOnEarth XML", e);
        } catch (IOException e) {
            throw new PalantirException("Error while reading document", e);
        }
    }
}
