/*
 * Holds the layout resource ids of one section, set through the nested Builder's chained setters
 * and copied into final fields by build(). An id that is never set stays null, and SectionAdapter
 * reads a null header id as "no header row".
 */
package section;

/**
 * Layouts of one section: the item row layout and, if set, the header row layout. Built with
 * {@code SectionBuilder.builder().itemResourceId(..).headerResourceId(..).build()}.
 */
public class SectionBuilder {

    final Integer itemResourceId;
    final Integer headerResourceId;

    private SectionBuilder(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer itemResourceId;
        private Integer headerResourceId;

        private Builder() {
        }

        public Builder itemResourceId(int resId) {
            this.itemResourceId = resId;
            return this;
        }

        /**
         * Calling this is what gives the section a header; leaving it out keeps headerResourceId
         * null.
         */
        public Builder headerResourceId(int resId) {
            this.headerResourceId = resId;
            return this;
        }

        public SectionBuilder build() {
            return new SectionBuilder(this);
        }
    }
}
