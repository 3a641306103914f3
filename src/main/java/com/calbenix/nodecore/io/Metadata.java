package com.calbenix.nodecore.io;

import com.calbenix.nodecore.Diagram;

/**
 * Container for the metadata that is read and written with a diagram file.
 */
public class Metadata
{
    /** documental meta-data which belongs with the diagrams */
    public static class Document
    {
        /** background color, or 0 for the default background color. */
        public int          bgColor;

        /** maximum resolution used to embed images; -1 by default. */
        public float        maxEmbedRes;


        /** construct default document metadata */
        public Document()
        {
            bgColor    = 0;
            // -1 is stored as is and is copied unchanged by apply().
            maxEmbedRes = -1f;
        }

        /** construct document metadata from a diagram */
        public Document( Diagram diagram )
        {
            // Values are taken as they are; a bgColor of 0 here reads back as the default colour
            // through apply().
            this.bgColor     = diagram.bgColor;
            this.maxEmbedRes = diagram.maxImgEmbedRes;
        }

        /**
         * Apply metadata information to the diagram
         * @param diagram   the diagram to apply attributes to.
         */
        public void apply( Diagram diagram )
        {
            /* set the background color used for the diagram */
            if ( bgColor != 0 )
                diagram.bgColor = bgColor;
            else
                diagram.bgColor = Diagram.DEFAULT_BGCOLOR;

            // Copied without a range check, so -1 reaches the diagram unchanged.
            diagram.maxImgEmbedRes = maxEmbedRes;
        }
    };
}
