/*
 * Reads an RSS document from a stream with an XmlPullParser and builds one RssFeed, which
 * getResult returns. parse resets the feed and hands the parser to parseRss, which walks to the
 * channel element and calls parseChannel. parseChannel in turn hands image, textInput and item
 * elements to their own methods, and each of these advances the same parser until its closing tag.
 * All of them write into the shared mFeed field. Unknown elements are stored as typed extras.
 */
package com.s16.rss;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssParser {
  /**
   * The parser is namespace aware, so these names are compared case-insensitively against local
   * names: a prefixed element matches by its part after the colon.
   */
  private static final String TAG_RSS = "rss";
  private static final String TAG_CHANNEL = "channel";
  private static final String TAG_TITLE = "title";
  private static final String TAG_LINK = "link";
  private static final String TAG_DESCRIPTION = "description";
  private static final String TAG_LANGUAGE = "language";
  private static final String TAG_COPYRIGHT = "copyright";
  private static final String TAG_MANAGING_EDITOR = "managingEditor";
  private static final String TAG_WEB_MASTER = "webMaster";
  private static final String TAG_PUB_DATE = "pubDate";
  private static final String TAG_LAST_BUILD_DATE = "lastBuildDate";
  private static final String TAG_CATEGORY = "category";
  private static final String TAG_GENERATOR = "generator";
  private static final String TAG_DOCS = "docs";
  private static final String TAG_CLOUD = "cloud";
  private static final String TAG_TTL = "ttl";
  private static final String TAG_IMAGE = "image";
  private static final String TAG_URL = "url";
  private static final String TAG_TEXT_INPUT = "textInput";
  private static final String TAG_NAME = "name";
  private static final String TAG_SKIP_HOURS = "skipHours";
  private static final String TAG_SKIP_DAYS = "skipDays";
  private static final String TAG_ITEM = "item";
  private static final String TAG_AUTHOR = "author";
  private static final String TAG_COMMENTS = "comments";
  private static final String TAG_ENCLOSURE = "enclosure";
  private static final String TAG_GUID = "guid";
  private static final String TAG_SOURCE = "source";
  private static final String ATTR_VERSION = "version";
  private static final String ATTR_DOMAIN = "domain";
  private static final String ATTR_NAME = "name";
  private static final String ATTR_PORT = "port";
  private static final String ATTR_PATH = "path";
  private static final String ATTR_REGISTER_PROCEDURE = "registerProcedure";
  private static final String ATTR_PROTOCOL = "protocol";
  private static final String ATTR_URL = "url";
  private static final String ATTR_LENGTH = "length";
  private static final String ATTR_TYPE = "type";
  private static final String ATTR_IS_PERMALINK = "isPermaLink";

  /**
   * Holds the feed being built. Before any parse it is an empty feed, and after an
   * XmlPullParserException it keeps whatever was filled in before the error.
   */
  private RssFeed mFeed = new RssFeed();

  /**
   * A null stream leaves the previous result untouched. IOException is passed to the caller, while
   * XML errors are only printed.
   */
  public void parse(InputStream in) throws IOException {
    if (in != null) {
      try {
        XmlPullParserFactory fact = XmlPullParserFactory.newInstance();
        fact.setNamespaceAware(true);
        XmlPullParser parser = fact.newPullParser();
        // A null encoding lets the parser detect the encoding from the document itself.
        parser.setInput(in, null);

        // The feed is replaced before parsing starts, so a reused parser never mixes two
        // documents.
        mFeed = new RssFeed();
        parseRss(parser);
      } catch (XmlPullParserException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loops until the end of the document, handling only the rss start tag and channel start tags.
   */
  private void parseRss(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    // check to end
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String tag = parser.getName();
        if (TAG_RSS.equalsIgnoreCase(tag)) {
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_VERSION.equalsIgnoreCase(attr)) {
              String version = parser.getAttributeValue(i);
              // The version attribute is parsed as a float, so "2.0" becomes 2.0f.
              mFeed.setVersion(Float.parseFloat(version));
            }
          }
        } else if (TAG_CHANNEL.equalsIgnoreCase(tag)) {
          // parseChannel consumes everything up to the matching channel end tag, so this loop
          // resumes after it.
          parseChannel(parser);
        }
      }
    }
  }

  private void parseChannel(XmlPullParser parser)
      throws XmlPullParserException, IOException {
    // check to end
    RssCategory category = null;
    RssCloud cloud = null;
    // Holds the text of the most recent TEXT event since the last end tag. An element with no text
    // of its own (for example an empty one) sees null or the whitespace that came before it.
    String text = null;
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        // process child
        String tag = parser.getName();
        // The category and cloud objects are created from attributes at the start tag and
        // completed or stored at the matching end tag below.
        if (TAG_CATEGORY.equalsIgnoreCase(tag)) {
          category = new RssCategory();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_DOMAIN.equalsIgnoreCase(attr)) {
              category.setDomain(parser.getAttributeValue(i));
            } else if (ATTR_NAME.equalsIgnoreCase(attr)) {
              category.setName(parser.getAttributeValue(i));
            }
          }
        } else if (TAG_CLOUD.equalsIgnoreCase(tag)) {
          cloud = new RssCloud();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_DOMAIN.equalsIgnoreCase(attr)) {
              cloud.setDomain(parser.getAttributeValue(i));
            } else if (ATTR_PORT.equalsIgnoreCase(attr)) {
              String port = parser.getAttributeValue(i);
              // An empty port attribute is skipped and leaves the port unset rather than failing
              // Integer.parseInt.
              if (!TextUtils.isEmpty(port)) {
                cloud.setPort(Integer.parseInt(port));
              }
            } else if (ATTR_PATH.equalsIgnoreCase(attr)) {
              cloud.setPath(parser.getAttributeValue(i));
            } else if (ATTR_REGISTER_PROCEDURE.equalsIgnoreCase(attr)) {
              cloud.setRegisterProcedure(parser.getAttributeValue(i));
            } else if (ATTR_PROTOCOL.equalsIgnoreCase(attr)) {
              cloud.setProtocol(parser.getAttributeValue(i));
            }
          }
        } else if (TAG_IMAGE.equalsIgnoreCase(tag)) {
          // These child parsers consume their own end tags, so this method never sees the end of
          // an image, textInput or item.
          parseImage(parser);
        } else if (TAG_TEXT_INPUT.equalsIgnoreCase(tag)) {
          parseTextInput(parser);
        } else if (TAG_SKIP_HOURS.equalsIgnoreCase(tag)) {
          // no process
        } else if (TAG_SKIP_DAYS.equalsIgnoreCase(tag)) {
          // no process
        } else if (TAG_ITEM.equalsIgnoreCase(tag)) {
          parseItem(parser);
        }
      } else if (eventType == XmlPullParser.TEXT) {
        text = parser.getText();
      } else if (eventType == XmlPullParser.END_TAG) {
        // process text
        String tag = parser.getName();
        // Returning here leaves the parser positioned just after the channel end tag for parseRss.
        if (TAG_CHANNEL.equalsIgnoreCase(tag)) {
          return;
        } else if (TAG_CATEGORY.equalsIgnoreCase(tag)) {
          // category is non-null here only if its start tag was seen first in this channel.
          category.setText(text);
          mFeed.putCategory(category);
        } else if (TAG_CLOUD.equalsIgnoreCase(tag)) {
          mFeed.setCloud(cloud);
        } else if (TAG_TITLE.equalsIgnoreCase(tag)) {
          mFeed.setTitle(text);
        } else if (TAG_LINK.equalsIgnoreCase(tag) && TextUtils.isEmpty(parser.getNamespace())) {
          // Only RSS's own link, which has no namespace: a prefixed link such as an atom
          // self-link has the same local name and must not replace it.
          mFeed.setLink(text);
        } else if (TAG_DESCRIPTION.equalsIgnoreCase(tag)) {
          mFeed.setDescription(text);
        } else if (TAG_LANGUAGE.equalsIgnoreCase(tag)) {
          mFeed.setLanguage(text);
        } else if (TAG_COPYRIGHT.equalsIgnoreCase(tag)) {
          mFeed.setCopyright(text);
        } else if (TAG_MANAGING_EDITOR.equalsIgnoreCase(tag)) {
          mFeed.setManagingEditor(text);
        } else if (TAG_WEB_MASTER.equalsIgnoreCase(tag)) {
          mFeed.setWebMaster(text);
        } else if (TAG_GENERATOR.equalsIgnoreCase(tag)) {
          mFeed.setGenerator(text);
        } else if (TAG_DOCS.equalsIgnoreCase(tag)) {
          mFeed.setDocs(text);
        } else if (TAG_TTL.equalsIgnoreCase(tag)) {
          mFeed.setTtl(text);
        } else if (TAG_LAST_BUILD_DATE.equalsIgnoreCase(tag)) {
          mFeed.setLastBuildDate(text);
        } else if (TAG_PUB_DATE.equalsIgnoreCase(tag)) {
          mFeed.setPubDate(text);
        } else if (TAG_SKIP_HOURS.equalsIgnoreCase(tag)) {
          // no process
        } else if (TAG_SKIP_DAYS.equalsIgnoreCase(tag)) {
          // no process
        } else {
          // Reached by any other end tag, including the children of skipHours and skipDays, whose
          // own start tags are ignored above. Text of "true" or "false" in any case becomes a
          // Boolean.
          if (!TextUtils.isEmpty(text)) {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
              mFeed.putExtras(tag, text.equalsIgnoreCase("true"));
            } else if (text.matches("^[\\d]+$")) {
              // String.valueOf(Short.MAX_VALUE) is "32767", which has 5 characters, so up to 4
              // digits (at most 9999) always fit a short. For example, "42" is stored as Short 42.
              if (text.length() < String.valueOf(Short.MAX_VALUE).length()) {
                try {
                  mFeed.putExtras(tag, Short.parseShort(text));
                } catch (NumberFormatException e) {
                }
              } else if (text.length() < String.valueOf(Integer.MAX_VALUE).length()) {
                // Integer.MAX_VALUE has 10 digits, so 5 to 9 digits (for example "86400") always
                // fit an int.
                try {
                  mFeed.putExtras(tag, Integer.parseInt(text));
                } catch (NumberFormatException e) {
                }
              } else {
                // Ten or more digits go to long. Text too large for a long throws
                // NumberFormatException, which is swallowed, so no extra is stored for that tag.
                try {
                  mFeed.putExtras(tag, Long.parseLong(text));
                } catch (NumberFormatException e) {
                }
              }
            } else if (text.matches("^[\\d]+\\.[\\d]+$")) {
              // Matches only digits, a dot, then digits, such as "1.5". A leading sign or exponent
              // falls through to the plain string branch.
              double d = 0;
              try {
                d = Double.parseDouble(text);
              } catch (NumberFormatException e) {
              }
              // Values below Float.MAX_VALUE are narrowed to float, so "1.5" is stored as 1.5f.
              // Only larger values keep double.
              if (d < Float.MAX_VALUE) {
                mFeed.putExtras(tag, (float) d);
              } else {
                mFeed.putExtras(tag, d);
              }
            } else {
              mFeed.putExtras(tag, text);
            }
          } else {
            // Null or zero-length text is stored as an empty string, so the tag is still recorded.
            mFeed.putExtras(tag, "");
          }
        }
        // Clearing after every end tag stops one element's text from being attached to the next
        // element that has none.
        text = null;
      }
    }
  }

  /**
   * Collects the text of the title, link, description and url children. The image is set on the
   * feed only when the image end tag is reached, so a document that ends first sets no image.
   * Start tags are not inspected.
   */
  private void parseImage(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    RssImage image = new RssImage();
    String text = null;
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.TEXT) {
        text = parser.getText();
      } else if (eventType == XmlPullParser.END_TAG) {
        String tag = parser.getName();
        if (TAG_IMAGE.equalsIgnoreCase(tag)) {
          mFeed.setImage(image);
          return;
        } else if (TAG_TITLE.equalsIgnoreCase(tag)) {
          image.setTitle(text);
        } else if (TAG_LINK.equalsIgnoreCase(tag)) {
          image.setLink(text);
        } else if (TAG_DESCRIPTION.equalsIgnoreCase(tag)) {
          image.setDescription(text);
        } else if (TAG_URL.equalsIgnoreCase(tag)) {
          image.setUrl(text);
        }
        text = null;
      }
    }
  }

  /**
   * Works the same way as parseImage but for textInput, with a name child in place of url.
   */
  private void parseTextInput(XmlPullParser parser)
      throws XmlPullParserException,
      IOException {
    RssTextInput textInput = new RssTextInput();
    String text = null;
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.TEXT) {
        text = parser.getText();
      } else if (eventType == XmlPullParser.END_TAG) {
        String tag = parser.getName();
        if (TAG_TEXT_INPUT.equalsIgnoreCase(tag)) {
          // Attached only on the textInput end tag, and it replaces any textInput set earlier.
          mFeed.setTextInput(textInput);
          return;
        } else if (TAG_TITLE.equalsIgnoreCase(tag)) {
          textInput.setTitle(text);
        } else if (TAG_LINK.equalsIgnoreCase(tag)) {
          textInput.setLink(text);
        } else if (TAG_DESCRIPTION.equalsIgnoreCase(tag)) {
          textInput.setDescription(text);
        } else if (TAG_NAME.equalsIgnoreCase(tag)) {
          textInput.setName(text);
        }
        text = null;
      }
    }
  }

  /**
   * Builds one item from the item's children, using the same text tracking and extras typing as
   * parseChannel.
   */
  private void parseItem(XmlPullParser parser) throws XmlPullParserException,
      IOException {
    // check to end
    RssItem item = new RssItem();
    // Gives the item a reference back to the feed currently being built.
    item.setFeed(mFeed);
    RssCategory category = null;
    RssEnclosure enclosure = null;
    RssGuid guid = null;
    RssSource source = null;
    String text = null;
    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        // process child
        String tag = parser.getName();
        if (TAG_CATEGORY.equalsIgnoreCase(tag)) {
          category = new RssCategory();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_DOMAIN.equalsIgnoreCase(attr)) {
              category.setDomain(parser.getAttributeValue(i));
            } else if (ATTR_NAME.equalsIgnoreCase(attr)) {
              category.setName(parser.getAttributeValue(i));
            }
          }
        } else if (TAG_ENCLOSURE.equalsIgnoreCase(tag)) {
          enclosure = new RssEnclosure();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_URL.equalsIgnoreCase(attr)) {
              enclosure.setUrl(parser.getAttributeValue(i));
            } else if (ATTR_LENGTH.equalsIgnoreCase(attr)) {
              String length = parser.getAttributeValue(i);
              if (!TextUtils.isEmpty(length)) {
                // An empty length attribute is skipped. A non-numeric length throws
                // NumberFormatException out of the parse.
                enclosure.setLength(Long.parseLong(length));
              }
            } else if (ATTR_TYPE.equalsIgnoreCase(attr)) {
              enclosure.setType(parser.getAttributeValue(i));
            }
          }
        } else if (TAG_GUID.equalsIgnoreCase(tag)) {
          guid = new RssGuid();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_IS_PERMALINK.equalsIgnoreCase(attr)) {
              // Any value other than "true", in any case, gives false.
              guid.setPermaLink(parser.getAttributeValue(i).equalsIgnoreCase("true"));
            }
          }
        } else if (TAG_SOURCE.equalsIgnoreCase(tag)) {
          source = new RssSource();
          // process attr
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attr = parser.getAttributeName(i);
            if (ATTR_URL.equalsIgnoreCase(attr)) {
              source.setUrl(parser.getAttributeValue(i));
            }
          }
        }
      } else if (eventType == XmlPullParser.TEXT) {
        text = parser.getText();
      } else if (eventType == XmlPullParser.END_TAG) {
        // process text
        String tag = parser.getName();
        // The item is added to the feed only when its end tag is reached, so an item cut off by
        // the end of the document is dropped.
        if (TAG_ITEM.equalsIgnoreCase(tag)) {
          // add item
          mFeed.addRssItem(item);
          return;
        } else if (TAG_TITLE.equalsIgnoreCase(tag)) {
          item.setTitle(text);
        } else if (TAG_LINK.equalsIgnoreCase(tag)) {
          // Unlike the channel link, there is no namespace check here, so every end tag with the
          // local name link is passed to putLink.
          item.putLink(text);
        } else if (TAG_DESCRIPTION.equalsIgnoreCase(tag)) {
          item.setDescription(text);
        } else if (TAG_AUTHOR.equalsIgnoreCase(tag)) {
          item.setAuthor(text);
        } else if (TAG_CATEGORY.equalsIgnoreCase(tag)) {
          category.setText(text);
          item.putCategory(category);
        } else if (TAG_COMMENTS.equalsIgnoreCase(tag)) {
          item.setComments(text);
        } else if (TAG_ENCLOSURE.equalsIgnoreCase(tag)) {
          // An empty enclosure element has no TEXT event of its own, so it receives null or the
          // preceding whitespace.
          enclosure.setText(text);
          item.setEnclosure(enclosure);
        } else if (TAG_GUID.equalsIgnoreCase(tag)) {
          guid.setText(text);
          item.setGuid(guid);
        } else if (TAG_PUB_DATE.equalsIgnoreCase(tag)) {
          item.setPubDate(text);
        } else if (TAG_SOURCE.equalsIgnoreCase(tag)) {
          source.setText(text);
          item.setSource(source);
        } else {
          if (!TextUtils.isEmpty(text)) {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
              item.putExtras(tag, text.equalsIgnoreCase("true"));
            } else if (text.matches("^[\\d]+$")) {
              if (text.length() < String.valueOf(Short.MAX_VALUE).length()) {
                try {
                  item.putExtras(tag, Short.parseShort(text));
                } catch (NumberFormatException e) {
                }
              } else if (text.length() < String.valueOf(Integer.MAX_VALUE).length()) {
                try {
                  item.putExtras(tag, Integer.parseInt(text));
                } catch (NumberFormatException e) {
                }
              } else {
                try {
                  item.putExtras(tag, Long.parseLong(text));
                } catch (NumberFormatException e) {
                }
              }
            } else if (text.matches("^[\\d]+\\.[\\d]+$")) {
              double d = 0;
              try {
                d = Double.parseDouble(text);
              } catch (NumberFormatException e) {
              }
              if (d < Float.MAX_VALUE) {
                item.putExtras(tag, (float) d);
              } else {
                item.putExtras(tag, d);
              }
            } else {
              item.putExtras(tag, text);
            }
          } else {
            item.putExtras(tag, "");
          }
        }
        text = null;
      }
    }
  }

  /**
   * Returns the feed from the latest parse, or the initial empty feed if parse has not run.
   */
  public RssFeed getResult() {
    return mFeed;
  }
}
