package com.meldevo.m11.components.webserver.html;

import com.meldevo.m11.components.webserver.html.document.Link;
import com.meldevo.m11.components.webserver.html.document.Script;

import java.util.ArrayList;
import java.util.List;

/**
 * Container holds a list of HTML elements and converts them to String. This is a
 * top level class.
 */
public class Container implements HTML {
    /**
     * Stays null until the first add or addAsFirst, so getContents can return null on an empty
     * container.
     */
    private List<HTML> theContents;


    /**
     * Constructor. Construct an empty container; the list of HTML items is
     * created on the first addition.
     *
     */
    public Container() {

    }

    /**
     * Add more element that will be converted to HTML.
     *
     * @param anHtmlElement Object that will be converted to HTML.
     */
    public void add(HTML anHtmlElement) {
        // Null elements are rejected here so that contentsToHTML can call toHTML on every entry
        // without a check.
        if (anHtmlElement == null) {
            throw new NullPointerException("cannot add null element to HTML container");
        }

        if (theContents == null) {
            theContents = new ArrayList<>();
        }
        theContents.add(anHtmlElement);
    }

    public void addAsFirst(HTML anHtmlElement) {
        if (anHtmlElement == null) {
            throw new NullPointerException("cannot add null element to HTML container");
        }

        if (theContents == null) {
            theContents = new ArrayList<>();
        }
        // Inserts at index 0, shifting existing elements; used to render an element before
        // everything already added.
        theContents.add(0, anHtmlElement);
    }

    /**
     * Keeps the list instance, so a cleared container returns an empty list from getContents
     * rather than null.
     */
    public void clear() {
        if (theContents != null) {
            theContents.clear();
        }
    }


    /**
     * Add another element which is the styleSheet identified by the
     * file name <code>aHypertextReference</code>.
     *
     * @param aHypertextReference Name of a style sheet file
     */
    public void addStyleSheet(String aHypertextReference) {
        Link theLink;
        theLink = new Link();

        theLink.setRelationship("stylesheet");
        theLink.setHypertextReference(aHypertextReference);
        theLink.setMIMEType("text/css");
        add(theLink);
    }

    /**
     * Add another element which is the javascript script identified by the file name
     * <code>aSource</code>.
     *
     * @param aSource The javascript file name.
     */
    public void addScript(String aSource) {
        Script theScript;

        theScript = new Script();
        theScript.setSource(aSource);
        add(theScript);
    }

    /**
     * Convert all list of elements to HTML.
     *
     * @param aPageContext PageContext of the current page.
     * @return StringBuilder An HTML representation of the list of elements.
     */
    public StringBuilder contentsToHTML(PageContext aPageContext) {
        StringBuilder theBuffer;

        theBuffer = new StringBuilder();

        // A container that never received an element renders as an empty buffer.
        if (theContents != null) {
            for (HTML theElement : theContents) {

                theBuffer.append(theElement.toHTML(aPageContext));

            }
        }
        theBuffer.trimToSize();

        return theBuffer;
    }

    /**
     * Get the list of elements in this container.
     *
     * @return List<HTML> The list of elements.
     */
    public List<HTML> getContents() {
        // Returns the live list, not a copy, or null if nothing was ever added; changes made by
        // callers affect rendering.
        return theContents;
    }



    /**
     * Convert this to HTML format.
     *
     * @param aPageContext PageContext of current page.
     * @return StringBuilder HTML representation of this.
     */
    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        StringBuilder theBuffer;

        // Renders only the children, with no wrapping tag; subclasses override this to add one.
        theBuffer = contentsToHTML(aPageContext);

        return theBuffer;
    }

}
