// Stand-in for com.text.html.builder.HtmlBuilder, an outside HTML-string builder that no registry
// serves. It builds the markup Html.fromHtml reads: <font color="#RRGGBB">, <br/> and escaped text.
package com.text.html.builder;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /**
     * Starts a font tag; the tag is written when close() is called on it.
     */
    public Font font() {
        return new Font(this);
    }

    /**
     * Appends the string as it is.
     */
    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    public HtmlBuilder lineBreak() {
        html.append("<br/>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static class Font {
        private final HtmlBuilder parent;
        private String color;
        private final StringBuilder text = new StringBuilder();

        Font(HtmlBuilder parent) {
            this.parent = parent;
        }

        /**
         * The colour as an ARGB int; the alpha is dropped.
         */
        public Font color(int color) {
            this.color = String.format("#%06X", color & 0xFFFFFF);
            return this;
        }

        /**
         * Adds text inside the tag, escaped.
         */
        public Font text(String text) {
            this.text.append(escape(text));
            return this;
        }

        /**
         * Writes the whole tag to the builder and returns it.
         */
        public HtmlBuilder close() {
            parent.html.append("<font");
            if (color != null) {
                parent.html.append(" color=\"").append(color).append('"');
            }
            parent.html.append('>').append(text).append("</font>");
            return parent;
        }
    }
}
