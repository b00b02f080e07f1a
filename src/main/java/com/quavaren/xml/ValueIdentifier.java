package com.quavaren.xml;

/**
 * Generic way of getting a string value from an XML document
 */
public class ValueIdentifier {
    final public String tag;
    final public String attribute;
    final public String attributeValue;
    final public String valueFromAttribute;
    final public boolean getValueFromItemTagAttribute;
    final public boolean hasMultiples;

    /**
     * get data from the item tag of the XML document ie from <item type="blah">
     * @param attributeName item tag attribute name
     * @return a ValueIdentifier with the desired above parameters
     */
    public static ValueIdentifier valueIdentifierForItemAttribute(String attributeName) {
        return new ValueIdentifier("", null, null, attributeName, true);
    }

    public ValueIdentifier(String tagName, boolean hasMultiple) {
        this(tagName, null, null, null, false, hasMultiple);
    }

    /**
     *
     * @param tagName XML tag name
     * @param attributeName attribute name for a value
     */
    public ValueIdentifier(String tagName, String attributeName,
                           boolean hasMultiple) {
        this(tagName, null, null, attributeName, false, hasMultiple);
    }

    /**
     * @param tagName XML tag name
     * @param attributeCondition attribute name for a value for a tag:
     *                           obtain only if this attribute has the value below
     *                           set to null for no restrictions
     * @param attributeValue value the above attribute must contain
     * @param attributeName attribute name for a value
     * @param canForce true to take the value from an attribute of the item xml tag,
     *                 false otherwise
     */
    public ValueIdentifier(String tagName, String attributeCondition,
                           String attributeValue, String attributeName,
                           boolean canForce) {
        this(tagName, attributeCondition, attributeValue, attributeName, canForce, false);
    }

    public ValueIdentifier(String tagName, String attributeCondition,
                           String attributeValue, String attributeName,
                           boolean canForce, boolean hasMultiple) {
        tag = tagName;
        attribute = attributeCondition;
        this.attributeValue = attributeValue;
        valueFromAttribute = attributeName;
        getValueFromItemTagAttribute = canForce;
        hasMultiples = hasMultiple;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;

        if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
        if (hasMultiples != that.hasMultiples) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
            return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        return !(valueFromAttribute != null ? !valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute != null);
    }

    @Override
    public int hashCode() {
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
        result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
        result = 31 * result + (hasMultiples ? 1 : 0);
        return result;
    }
}
