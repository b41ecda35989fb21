package com.palantir.opensource.blog.xmlPullParsing;

import com.palantir.opensource.PalantirException;
import com.palantir.opensource.blog.utilities.WebStartConsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class to import data from a lifeOnEarth XML Schema File.
 *
 */

public class LifeOnEarthXMLParser {

    /**
     * Each state lists the states it may be entered from. GROUND has none and cannot be entered
     * from any state except itself. CLASS is the only state with two parents, DIVISION or PHYLUM.
     */
    private static enum ParserState {
        // states, plus the legal transitions to them
        GROUND (new ParserState[] { } , ""),      
        LIFE_ON_EARTH(GROUND, "lifeOnEarth"),
        DOMAIN (LIFE_ON_EARTH, "domain" ),
        KINGDOM (DOMAIN, "kingdom"),
        PHYLUM (KINGDOM, "phylum"),
        DIVISION(KINGDOM, "division"),
        CLASS (new ParserState[] {DIVISION, PHYLUM}, "class"),
        ORDER (CLASS, "order"),
        FAMILY (ORDER, "family"),
        GENUS (FAMILY, "genus"),
        SPECIES (GENUS, "species");

        /**
         * Both constructors overwrite these defaults.
         */
        ParserState parents[] = new ParserState[0];
        String tagName = null;

        /**
         * Enum constants are built before this map exists, so the constructors cannot register
         * themselves. Registration happens in the static block below, after every constant is
         * created.
         */
        static Map<String, ParserState> tagLookup = new HashMap<String,ParserState>();
        static {
            // register every state under its tag name
            for (ParserState state : ParserState.values()) {
                registerState(state);
            }
        }

        ParserState(ParserState parent, String tagName) {
            parents = new ParserState[] {parent};
            this.tagName = tagName;
        }

        ParserState(ParserState[] parents, String tagName) {
            this.parents = parents;
            this.tagName = tagName;
        }

        /**
         * Check whether the given state is valid to transition to. A transition is allowed
         * either if we are moving directly to a child of this node, or up to a parent's state
         * @param toState The state we're checking validity for
         * @return true if it is ok to transition this way, false otherwise
         */
        public boolean checkValid(ParserState toState) {
            // Re-entering the same state is allowed, so a tag nested inside the same tag passes.
            if (this.equals(toState)) { return true; }
            // If it's in one of our children, it's valid
            for (int i=0; i < toState.parents.length; i++) {
                // This is a move one level down, for example KINGDOM to PHYLUM.
                if (toState.parents[i].equals(this)) {
                      return true;
                }
            }
            // If it's in one of our parents, it's valid
            for (int i=0; i < parents.length; i++) {
                // This is a move one level up, for example PHYLUM to KINGDOM. Skipping levels or
                // moving to a sibling, for example PHYLUM to DIVISION, is rejected.
                if (parents[i].equals(toState)) {
                    return true;
                }
            }
            return false;
        }

        public String getTagName() {
            return tagName;
        }

        /**
         * Given a tag name, return the state that it denotes
         * @param tagName the name of the tag, as in f(&lt;tagName&gt; name="..." ...)
         * @return ParserState the state we should transition to
         */
        static public ParserState lookupStateForTag(String tagName) {
            // Returns null for a tag with no state. The caller then keeps its current state and
            // pushes nothing.
            return tagLookup.get(tagName);
        }

        private static void registerState(ParserState aState) {
            tagLookup.put(aState.getTagName(), aState);
        }
    }

    static final Logger log = LogManager.getLogger(LifeOnEarthXMLParser.class);

    /**
     * The parser used to parse the xml
     * File, which is set by the constructor
     */
    XmlPullParser parser = null;

    /**
     * The parser's state (starts in ground state)
     */
    ParserState parserState = ParserState.GROUND;

    /**
     * The parser's state stack.
     * A stack is used because of the hierarchical nature of the
     * schemas we parse. All parsers whose methods
     * are captured here must return to their original state,
     * popping off from the stack
     */
    Stack<ParserState> stateStack = new Stack<ParserState>();

    /**
     * Maps states to value in the table (updated as the pull parser walks through the file
     */
    Map<ParserState, String> currentValues = new HashMap<ParserState, String>();

    /**
     * Last name value for lifeform. Updated as siblings are found
     */
    String commonName = null;

    /**
     * The parser must already have its input set. This constructor only stores it.
     */
    public LifeOnEarthXMLParser(XmlPullParser parser) {

        this.parser = parser;

    }

    /**
     * Top-level document processing. This starts the parsing
     * The parsing traverses the tree defined by the XML file
     * And dispatches depending upon the states. The general
     * idea of state transitions are:
     * <ul>
     *   <li>Ground state</li>
     *   <li>The start and end handlers are called at the start and end of
     *    every element in the file, just as with Depth-First-Search (DFS). Text
     *    in-between the start and end elements is handled by processText.</li>
     * </ul>
     * @throws XmlPullParserException if there is a problem creating or using an xml pull parser
     * @throws IOException if there is a problem processing the input stream
     * @throws PalantirException for all other application exceptions
     */
    protected void processDocument() throws XmlPullParserException, IOException, PalantirException{
        // Starts from the parser's current event, so that event is handled before next is called.
        int eventType = parser.getEventType();

        // The loop stops as soon as next returns END_DOCUMENT. That event is therefore handled
        // only if it is the very first event.
        do {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    log.debug("Start document");
                    break;
                case XmlPullParser.END_DOCUMENT:
                    log.debug("End document");
                    break;
                case XmlPullParser.START_TAG:
                    processStartElement();
                    break;
                case XmlPullParser.END_TAG:
                    processEndElement();
                    break;
                case XmlPullParser.TEXT:
                    processText();
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    /**
     * Process a starting element. This method determines the new state
     * based on the element name and the transitions allowed from the
     * current state to the new state.
     * @throws PalantirException if the state transition is not allowable
     * @throws XmlPullParserException if there is a problem with the pull parser
     */
    public void processStartElement() throws PalantirException, XmlPullParserException {
        // Namespace processing is turned on in importXML, so this is the local name without a
        // prefix.
        String tagName = parser.getName();

        ParserState newState = ParserState.lookupStateForTag(tagName);
        // change to another state
        if (newState != null) {
            // check whether the state is a nice one
            if (!parserState.checkValid(newState)) {
                String message =
                        "Got illegal state transition in parser, suspect malformed XML.\n" +
                        "At line " + parser.getLineNumber() + ", col " + parser.getColumnNumber() + ".\n" +
                        "Invalid state transition: " + parserState.toString() + " -> " 
                        + newState.toString();
                log.error(message);
                // Throwing here aborts the whole parse. The message includes the line and column
                // to locate the bad element.
                throw new PalantirException(message);
            }

            // OK to make the state transition. Push prior state on stack
            // in case we need to get back to it

            stateStack.push(parserState);
            // The prior state is pushed before switching, so the matching end tag can restore it.
            parserState = newState;
        }

        // This runs after the state change, so a start tag is handled by the state that the
        // element itself opens.
        dispatch();
    }

    /**
     * Process an ending element corresponding to the current
     * processing state. Note: the element name is not checked, as
     * this assumes a well-formed XML document.
     * @throws XmlPullParserException if there is a problem with the pull parser
     * @throws PalantirException if other problems occus
     */
    public void processEndElement() throws XmlPullParserException, PalantirException {
        // Dispatch happens before the pop, so the end tag is handled by the same state as its
        // start tag.
        dispatch();

        // pop from stack to get to prior state
        parserState = stateStack.pop();
    }

    /**
     * Process text found in an element. This assumes that this only occurs for
     * each state that directly processes the text elements
     * @throws XmlPullParserException if there is a problem parsing the xml
     * @throws PalantirException if there are other parser problems
     */
    public void processText() throws XmlPullParserException, PalantirException {
        // process and processSpecies act only on start and end tags, so text events currently
        // leave the collected values unchanged.
        dispatch();
    }

    /**
     * Dispatch to the appropriate state handler
     * This slightly complicated method is simply a log4j-enabled switch statement.
     */
    private void dispatch() throws XmlPullParserException, PalantirException {
        // The guard skips building the trace strings unless trace logging is on.
        if (log.isTraceEnabled()) {
            if (parser.getEventType() == XmlPullParser.START_TAG || parser.getEventType() == XmlPullParser.END_TAG) {
                log.trace("Dispatching " + debugEventType(parser.getEventType()) + " to state " +
                      parserState.toString() + " (tag: " + parser.getName() + ")");
            } else {
                log.trace("Dispatching " + debugEventType(parser.getEventType()) + " to state " +
                      parserState.toString());
            }
        }
        // GROUND and LIFE_ON_EARTH have no handler and fall through to default.
        switch (parserState) {
            case DOMAIN:
                processDomain();
                break;
            case KINGDOM:
                processKingdom();
                break;
            case PHYLUM:
                processPhylum();
                break;
            case DIVISION:
                processDivision();
                break;
            case CLASS:
                processClass();
                break;
            case FAMILY:
                processFamily();
                break;
            case ORDER:
                processOrder();
                break;
            case GENUS:
                processGenus();
                break;
            case SPECIES:
                processSpecies();
                break;
            default:
                break;
        }
    }

    /**
     * This is an event-dependent handler that records or clears
     * the name of the element for the current state
     */
    void process() throws XmlPullParserException {
        // switch depending on event we are processing
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG:
                // Returns null when the element has no name attribute. That null is stored and
                // later rendered as "null".
                String name = parser.getAttributeValue(null, "name");

                // register current name for processing state
                currentValues.put(parserState, name);
                break;
            case XmlPullParser.END_TAG:
                // Clear it from the table, for now
                currentValues.remove(parserState);
        }        
    }

    
    private void processSpecies() throws XmlPullParserException {
        switch(parser.getEventType()) {
            case XmlPullParser.START_TAG:
                // process runs first, so the species name is stored under SPECIES before
                // commonName is read.
                process();
                // extract commonName from species tag
                commonName = parser.getAttributeValue(null, "commonName");
                break;
            case XmlPullParser.END_TAG:
                // render all of the currently collected values for this species
                renderSpecies();
                process();
                
        }
    }

    private void renderSpecies() {
        StringBuilder species = new StringBuilder();
        // A missing commonName attribute is rendered as the text "null".
        species.append("Lifeform ").append("'").append(commonName).append("':");
        species.append("\n");
        species.append(currentValues.get(ParserState.DOMAIN)).append(" : ");
        species.append(currentValues.get(ParserState.KINGDOM)).append(" : ");
        // PHYLUM wins if both keys are present. If neither is present, that segment is left out
        // entirely. Example output: "Lifeform 'x':" then "A : B : C : D : E : F : G : H".
        if (currentValues.containsKey(ParserState.PHYLUM)) {
            species.append(currentValues.get(ParserState.PHYLUM)).append(" : ");
        } else if (currentValues.containsKey(ParserState.DIVISION)) {
            species.append(currentValues.get(ParserState.DIVISION)).append(" : ");
        } 
        species.append(currentValues.get(ParserState.CLASS)).append(" : ");
        species.append(currentValues.get(ParserState.ORDER)).append(" : ");
        species.append(currentValues.get(ParserState.FAMILY)).append(" : ");
        species.append(currentValues.get(ParserState.GENUS)).append(" : ");
        species.append(currentValues.get(ParserState.SPECIES));
        // This writes to the static out field, which main may have pointed at the console.
        out.println(species.toString());
    }

    private void processGenus() throws XmlPullParserException {
        process();
    }

    private void processOrder() throws XmlPullParserException {
        process();
    }

    private void processFamily() throws XmlPullParserException {
        process();
    }

    private void processClass() throws XmlPullParserException {
        process();
    }

    private void processDivision() throws XmlPullParserException {
        process();
    }

    private void processPhylum() throws XmlPullParserException {
        process();
    }

    private void processKingdom() throws XmlPullParserException {
        process();
    }

    void processDomain() throws XmlPullParserException {
        process();
    }


    /**
     * Assistance routine for logging. Output a debugging message
     * translating the parser's event type returned by getEventType
     * into a string that can be understood.
     * @param eventType The event type as an integer, as returned by
     * parser.getEventType()
     */
    private static final String debugEventType(int eventType) {
        // Only the five events that processDocument distinguishes get names.
        if (eventType == XmlPullParser.START_DOCUMENT) {
            return "START_DOCUMENT";
        } else if (eventType == XmlPullParser.END_DOCUMENT) {
            return "END_DOCUMENT";
        } else if (eventType == XmlPullParser.START_TAG) {
            return "START_TAG";
        } else if (eventType == XmlPullParser.END_TAG) {
            return "END_TAG";
        } else if (eventType == XmlPullParser.TEXT) {
            return "TEXT";
        } else {
            return "UNKNOWN_EVENT";
        }
    }

    /**
     * Convenience routine for logging output of parser debugging messages.
     * @return String a description of parser's current position
     */
    private final String getParserPosition() {
        return "(line: " + parser.getLineNumber() + " col: " + parser.getColumnNumber() + ")";
    }

     /**
     * Within an inputStream parse the xml
     * @param xmlStream the xml file to parse
     * @throws PalantirException if there is a problem
     */
    public static void importXML(InputStream xmlStream) throws PalantirException {
       // create the parser, initialize its input source
        // (the passed-in stream)
        XmlPullParser parser = null;
        try {
            parser =
                XmlPullParserFactory.newInstance().newPullParser();

            // assign the input source
            parser.setInput(xmlStream, null);
            // With namespaces on, getName returns local names, so prefixed tags still match the
            // state lookup.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        } catch (XmlPullParserException e) {
            throw new PalantirException("Error while creating new parser", e);
        }

        // create the parser wrapper class
        LifeOnEarthXMLParser loeParser = new LifeOnEarthXMLParser(parser);

        // process the xml. Note that the xmlStream should exactly contain the xml to be parsed (with whitespace fluff)
        // and not other tags (headers/footers)
        try {
            // Any failure during parsing, including runtime exceptions and illegal transitions,
            // reaches the caller wrapped in a PalantirException.
            loeParser.processDocument();
            return;
        } catch (Exception e) {
            log.error("Error while parsing", e);
            throw new PalantirException("Error while parsring", e);
        }
    }

    /**
     * The output stream for data
     */
     static PrintStream out = System.out;

    /**
    * The printstream for errors
    */
    static PrintStream err = System.err;

    public static void main(String[] args) throws Exception {
        try {
            WebStartConsole console = WebStartConsole.openConsole();
            try {
                // The same check openConsole makes tells main whether System.out and System.err
                // now reach the console.
                AccessController.checkPermission(new RuntimePermission("setIO"));                
                // openConsole has rewired System.out and System.err to the console
                out = System.out;
                err = System.err;
            } catch (Exception e) {
                // no permission to redirect System.out and System.err, so write to the console streams directly
                out = console.getStdOut();
                err = console.getStdErr();
            }
            // The leading slash resolves the name from the classpath root.
            InputStream species = LifeOnEarthXMLParser.class.getResourceAsStream("/species-0.xml");
            if (species == null) {
                err.println("Couldn't load species-0.xml");
                return;
            }
            try {
                // A document that fails validation is reported, and it is never parsed.
                LifeOnEarthSchema.verifyXMLInstanceDocument(species, false);
            } catch (PalantirException pe) {
                err.println("Document failed to validate as lifeOnEarth XML");
                pe.printStackTrace();
                return;
            }

            try {
                // reload the input stream, otherwise it will be at the end of the file
                species = LifeOnEarthXMLParser.class.getResourceAsStream("/species-0.xml");
                importXML(species);
            } catch (PalantirException pe) {
                err.println("Error while parsing document");
                pe.printStackTrace();
            }
        } catch (Exception e) {
            // in this test example, we must exit gracefully for the main method.
            e.printStackTrace();
        }
    }
}
