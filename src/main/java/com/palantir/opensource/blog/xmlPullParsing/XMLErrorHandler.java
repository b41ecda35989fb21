package com.palantir.opensource.blog.xmlPullParsing;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error Handler for parsing XML files with the parser
 *
 */

public class XMLErrorHandler implements ErrorHandler {

    static final Logger log = LogManager.getLogger(XMLErrorHandler.class);

    /**
     * Both shared instances are created when the class loads. getInstance(boolean) only chooses
     * between them.
     */
    static XMLErrorHandler instance = new XMLErrorHandler(true);

    static XMLErrorHandler quietInstance = new XMLErrorHandler(false);


    boolean logErrors = false;

    /**
     * Get the singleton logging instance
     * @return XMLErrorHandler a handler that logs errors
     */
    public static XMLErrorHandler getInstance() {
        return instance;
    }

    /**
     * Get the singleton quiet instance
     * @return XMLErrorHandler a handler that does not log errors
     */
    public static XMLErrorHandler getQuietInstance() {
        return quietInstance;
    }

    /**
     * Get the appropriate instance depending on whether logging
     * is desired
     * @param logErrors true iff you want to log errors
     * @return XMLErrorHandler a handler for errors
     */
    public static XMLErrorHandler getInstance(boolean logErrors) {
        if (logErrors) {
            return getInstance();
        } else {
            return getQuietInstance();
        }
    }


    /**
     * The constructor is public, so instances other than the two shared ones can still be made.
     */
    public XMLErrorHandler(boolean logErrors) {
        this.logErrors = logErrors;
    }

    public void error(SAXParseException exception) throws SAXException {
        if (logErrors) {
            log.error("Error while parsinng XML", exception);
        }
        // Every callback throws, so any reported problem stops parsing. logErrors only decides
        // whether it is logged first.
        throw new SAXException(exception);
    }

    public void fatalError(SAXParseException exception) throws SAXException {
        if (logErrors) {
            log.error("Error while parsinng XML", exception);
        }
        throw new SAXException(exception);
    }

    public void warning(SAXParseException exception) throws SAXException {
    if (logErrors) {
          log.warn("Warning while parsinng XML", exception);
      }
    // Even a warning is rethrown, so it aborts parsing just like an error.
    throw new SAXException(exception);
    }
}
