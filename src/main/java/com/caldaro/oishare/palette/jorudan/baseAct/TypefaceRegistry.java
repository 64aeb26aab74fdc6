/*
 * Builds a list of system typefaces, one entry per font family in plain style, and looks them up
 * by family and style. The constructor fills the list through addFace, which drops a styled face
 * the platform cannot supply. findTypeface scans that list, and getFaces hands out the same list
 * object, so a caller's edits change later lookups.
 */
package com.caldaro.oishare.palette.jorudan.baseAct;

import android.graphics.Typeface;

import java.util.ArrayList;

public class TypefaceRegistry {
    public static enum FontFamily {
        Default,
        SansSerif,
        Serif,
        Monospace,
        ;
    }

    public static class FontEntry {
        public FontFamily family;
        public int style;
        public Typeface typeface;
        public FontEntry(FontFamily family, int style, Typeface typeface) {
            this.family = family;
            this.style = style;
            this.typeface = typeface;
        }

        /**
         * Style values follow the Typeface constants 0 to 3; any other value falls to default and
         * adds no suffix, so toString gives "Serif / Bold" for style 1 and just "Serif" for 0.
         */
        private String describeStyle(){
            switch (style){
                default:
                case 0: return "";
                case 1: return " / Bold";
                case 2: return " / Italic";
                case 3: return " / Bold Italic";
            }
        }
        @Override
        public String toString() {
            return family.toString() + describeStyle();
        }
    }

    private ArrayList fonts = new ArrayList();

    public TypefaceRegistry(){
        addFace(fonts, FontFamily.Default, Typeface.NORMAL);
        addFace(fonts, FontFamily.Monospace, Typeface.NORMAL);
        addFace(fonts, FontFamily.SansSerif, Typeface.NORMAL);
        addFace(fonts, FontFamily.Serif, Typeface.NORMAL);
    }

    private void addFace(ArrayList list, FontFamily family, int style){
        Typeface face = null;
        switch (family){
            default:
            case SansSerif:
                face = Typeface.create(Typeface.SANS_SERIF, style);
                break;
            case Serif:
                face = Typeface.create(Typeface.SERIF, style);
                break;
            case Monospace:
                face = Typeface.create(Typeface.MONOSPACE, style);
                break;
            case Default:
                face = Typeface.create(Typeface.DEFAULT, style);
                break;
        }

        if(face != null){
            // Typeface.create can hand back a plain face when the asked style is missing;
            // comparing getStyle keeps such a face from being listed under a style it lacks, while
            // plain requests are kept.
            if(style != Typeface.NORMAL && face.getStyle() != style){
                //cannot create desired face but got "normal"
                return;
            }
            list.add(new FontEntry(family, style, face));
        }
    }


    public ArrayList getFaces() {
        return this.fonts;
    }

    public Typeface findTypeface(FontFamily family, int style) {
        Typeface result = null;

        // Returns the first entry matching both family and style, or null when none matches, such
        // as a bold request against the plain faces the constructor registers.
        for(Object element : this.fonts){
            FontEntry entry = (FontEntry)element;
            if(entry.family.equals(family)){
                if(entry.style == style){
                    result = entry.typeface;
                    break;
                }
            }
        }
        return result;
    }
}
