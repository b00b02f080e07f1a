package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for XML-formatted service response
 */
public class GenericXmlItemHandler extends XmlItemHandler {
    private final int _expectedItemSize;
    private String _itemTag;
    private HashMap<String, ArrayList<ValueIdentifier>> _expectedTags;
    private ArrayList<ValueIdentifier> _itemTagIdentifiers;
    private HashMap<String, ArrayList<ValueIdentifier>> _singleTags;
    private HashMap<ValueIdentifier, StringBuilder> _singleValues, _collectedValues;
    private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _singleMultiples, _collectedMultiples;
    private ArrayList<HashMap<ValueIdentifier, StringBuilder>> _items;
    private ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>> _itemMultiples;
    private ValueIdentifier _currentValue = null;
    private boolean _inItemTag = false;
    private boolean _inNestedItemTag = false;
    private final String _customEncoding;

    /**
     * Base constructor
     *
     * @param itemTag             tag name for the XML tag that indicates an item
     * @param expectedValues      a List of ValueIdentifier objects that correspond to item values
     * @param singleValues        a List of ValueIdentifier objects that correspond to singular
     *                            values not attached to a particular item
     * @param customEncodingString charset name to force string conversion from bytes to that charset
     */
    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues,
                                 List<ValueIdentifier> singleValues,
                                 String customEncodingString) {
        super();

        _itemTag = itemTag;
        //Track the number of items we expect at minimum in each collection
        _expectedItemSize = expectedValues.size() + (singleValues != null ? singleValues.size() : 0);
        //The data
        _items = new ArrayList<HashMap<ValueIdentifier, StringBuilder>>(1);
        _itemMultiples = new ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>>(1);

        //Tags to add to list of items as they're found in document
        _expectedTags = new HashMap<String, ArrayList<ValueIdentifier>>();
        _itemTagIdentifiers = new ArrayList<ValueIdentifier>();
        for (ValueIdentifier identifier : expectedValues) {
            if (identifier.getValueFromItemTagAttribute) {
                _itemTagIdentifiers.add(identifier);
            } else {
                if (!_expectedTags.containsKey(identifier.tag)) {
                    _expectedTags.put(identifier.tag, new ArrayList<ValueIdentifier>(1));
                }
                _expectedTags.get(identifier.tag).add(identifier);
            }
        }
        if (_itemTagIdentifiers.size() == 0) {
            _itemTagIdentifiers = null;
        }

        _singleTags = new HashMap<String, ArrayList<ValueIdentifier>>();
        if (singleValues != null) {
            _singleValues = new HashMap<ValueIdentifier, StringBuilder>(singleValues.size());
            _singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(singleValues.size());
            for (ValueIdentifier identifier : singleValues) {
                if (identifier.hasMultiples) {
                    _singleMultiples.put(identifier, new ArrayList<StringBuilder>());
                } else {
                    _singleValues.put(identifier, new StringBuilder());
                }
                if (!_singleTags.containsKey(identifier.tag)) {
                    _singleTags.put(identifier.tag, new ArrayList<ValueIdentifier>(1));
                }
                _singleTags.get(identifier.tag).add(identifier);
            }
        } else {
            _singleValues = new HashMap<ValueIdentifier, StringBuilder>(0);
            _singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(0);
        }

        _customEncoding = customEncodingString;
    }

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues) {
        this(itemTag, expectedValues, null, null);
    }

    public GenericXmlItemHandler(String itemTag, List<ValueIdentifier> expectedValues,
                                 List<ValueIdentifier> singleValues) {
        this(itemTag, expectedValues, singleValues, null);
    }

    /**
     * Number of items in handler
     *
     * @return count of objects in list
     */
    @Override
    public int size() {
        return _items.size();
    }

    /**
     * Return the value found for a value type for an index;
     * null if not found
     *
     * @return the trimmed value, or null
     */
    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        String result = null;
        HashMap<ValueIdentifier, StringBuilder> item = _items.get(index);
        if (item != null) {
            StringBuilder found = item.get(identifier);
            if (found != null) {
                result = found.toString().trim();
            }
        }
        return result;
    }

    /**
     * Code of charset to force byte to string conversion
     *
     * @return the charset name, or null
     */
    @Override
    public String getCustomEncoding() {
        return _customEncoding;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_currentValue != null) {
            if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
                _collectedValues.get(_currentValue).append(ch, start, length);
            } else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> list = _collectedMultiples.get(_currentValue);
                list.get(list.size() - 1).append(ch, start, length);
            } else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
                _singleValues.get(_currentValue).append(ch, start, length);
            } else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> list = _singleMultiples.get(_currentValue);
                list.get(list.size() - 1).append(ch, start, length);
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        ArrayList<ValueIdentifier> identifiers;
        String valueString;
        String searchString;
        if (!_inItemTag && (searchString = useThisNameForSingleValues(localName, qName)) != null) {
            identifiers = _singleTags.get(searchString);
            for (ValueIdentifier identifier : identifiers) {
                if (identifier.attribute != null && !identifier.attributeValue.equals(atts.getValue(identifier.attribute))) {
                    continue;
                }
                if (identifier.hasMultiples) {
                    _singleMultiples.get(identifier).add(new StringBuilder());
                } else {
                    _singleValues.get(identifier).setLength(0);
                }
                if (identifier.valueFromAttribute != null) {
                    valueString = atts.getValue(identifier.valueFromAttribute);
                    if (valueString != null) {
                        if (identifier.hasMultiples) {
                            ArrayList<StringBuilder> list = _singleMultiples.get(identifier);
                            list.get(list.size() - 1).append(valueString);
                        } else {
                            _singleValues.get(identifier).append(valueString);
                        }
                    }
                } else if (_currentValue == null) {
                    _currentValue = identifier;
                }
            }
        } else if (!_inItemTag && localName.equals(_itemTag)) {
            _inItemTag = true;
            //We believe item will have at least one of each value, so we generate our structure here
            //including a StringBuilder for each item

            _collectedValues = new HashMap<ValueIdentifier, StringBuilder>(_expectedItemSize);
            _collectedMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(_expectedItemSize);
            for (Map.Entry<ValueIdentifier, StringBuilder> entry : _singleValues.entrySet()) {
                _collectedValues.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
            for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> entry : _singleMultiples.entrySet()) {
                _collectedMultiples.put(entry.getKey(), new ArrayList<StringBuilder>(entry.getValue().size()));
                ArrayList<StringBuilder> list = new ArrayList<StringBuilder>(entry.getValue().size());
                for (StringBuilder builder : entry.getValue()) {
                    list.add(new StringBuilder(builder));
                }
                _collectedMultiples.put(entry.getKey(), list);
            }
            for (ArrayList<ValueIdentifier> identifiersList : _expectedTags.values()) {
                for (ValueIdentifier identifier : identifiersList) {
                    if (identifier.hasMultiples) {
                        _collectedMultiples.put(identifier, new ArrayList<StringBuilder>());
                    } else {
                        _collectedValues.put(identifier, new StringBuilder());
                    }
                }
            }
            if (_itemTagIdentifiers != null) {
                for (ValueIdentifier identifier : _itemTagIdentifiers) {
                    valueString = atts.getValue(identifier.valueFromAttribute);
                    if (valueString == null) {
                        valueString = "";
                    }
                    _collectedValues.put(identifier, new StringBuilder(valueString));
                }
            }
        } else {
            //Check if already in item tag
            if (_collectedValues != null && (searchString = useThisName(localName, qName)) != null) {
                if (localName.equals(_itemTag)) {
                    // If we're already in an item tag and find another one,
                    // don't grab any values.
                    _inNestedItemTag = true;
                }
                identifiers = _expectedTags.get(searchString);
                for (ValueIdentifier identifier : identifiers) {
                    if (identifier.attribute != null && !identifier.attributeValue.equals(atts.getValue(identifier.attribute))) {
                        continue;
                    }
                    if (identifier.hasMultiples) {
                        _collectedMultiples.get(identifier).add(new StringBuilder());
                    }
                    if (identifier.valueFromAttribute != null) {
                        valueString = atts.getValue(identifier.valueFromAttribute);
                        if (valueString != null) {
                            if (identifier.hasMultiples) {
                                ArrayList<StringBuilder> list = _collectedMultiples.get(identifier);
                                list.get(list.size() - 1).append(valueString);
                            } else if (_collectedValues.get(identifier).length() == 0) {
                                //Why this check? because sometimes multiple attributes for 1 tag we specify in expectedValues
                                //This lets us not add the same value twice
                                _collectedValues.get(identifier).append(valueString);
                            }
                        }
                    } else if (_currentValue == null) {
                        if (_collectedMultiples.containsKey(identifier)) {
                            _currentValue = identifier;
                        } else {
                            //Why this check? because sometimes multiple tags we specify in expectedValues
                            //This lets us not add the same value twice
                            //NOTE: Don't let EMPTY string immediately replace string after tag
                            if (_collectedValues.get(identifier).length() == 0) {
                                _currentValue = identifier;
                            }
                        }
                    }
                }
            } else if (localName.equals(_itemTag)) {
                //If item tag nested within, go to the next tag but don't collect for it
                _inNestedItemTag = true;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (localName.equals(_itemTag)) {
            if (_inNestedItemTag) {
                _inNestedItemTag = false;
            } else {
                _inItemTag = false;
                //If we leave the main item tag, reset and collect
                _items.add(_collectedValues);
                _itemMultiples.add(_collectedMultiples);
                _collectedValues = null;
                _collectedMultiples = null;
            }
        }
        //Stop collecting text once any tag ends
        _currentValue = null;
    }

    private String useThisName(String localName, String qName) {
        String result = null;
        //If not previously in an item tag, no need to check for anything
        if (_collectedValues == null) {
            return null;
        } else if (_expectedTags.containsKey(qName)) {
            result = qName;
        }
        return result;
    }

    private String useThisNameForSingleValues(String localName, String qName) {
        String result = null;
        if (_singleTags.containsKey(qName)) {
            result = qName;
        }
        return result;
    }
}
