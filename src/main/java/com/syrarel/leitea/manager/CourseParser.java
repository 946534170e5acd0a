/*
 * Builds a Course object from an unpacked course folder by running one SAX handler over several
 * XML files in turn: menu.xml, glossary.xml, an optional test.xml, and one content.xml in each
 * numbered lesson folder. parseCourse sets mParseStep before each file, and startElement,
 * characters and endElement all branch on that step, so the same tag name fills different model
 * fields in each file. A stack of open element names tells each callback the current tag and its
 * parent. Child elements are always attached to the last lesson, section, item, question, dialog
 * or response created so far, so each file must open a parent before its children. Text is
 * gathered in shared buffers that are reset on start tags and read on end tags. Media references
 * are resolved to paths under the course or lesson folder, in the form
 * folder/image|audio|video/file.
 */
package com.syrarel.leitea.manager;

import com.syrarel.leitea.courseparse.Course;
import com.syrarel.leitea.courseparse.Lesson;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.Glossary;
import com.syrarel.leitea.entity.TestSection;
import com.syrarel.leitea.entity.TestSectionItem;
import com.syrarel.leitea.entity.TestSectionOptionItem;
import com.syrarel.leitea.model.view.LessonDidYouKnowTextItem;
import com.syrarel.leitea.model.view.LessonExampleTextItem;
import com.syrarel.leitea.model.view.LessonImageItem;
import com.syrarel.leitea.model.view.LessonImportantTextItem;
import com.syrarel.leitea.model.view.LessonLEIAudioItem;
import com.syrarel.leitea.model.view.LessonLEIAudioResponse;
import com.syrarel.leitea.model.view.LessonLEIAudioResponseItem;
import com.syrarel.leitea.model.view.LessonLEIAudioText;
import com.syrarel.leitea.model.view.LessonLEIAudioTextItem;
import com.syrarel.leitea.model.view.LessonLEIPlainImageItem;
import com.syrarel.leitea.model.view.LessonLEIPlainTextItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeItem;
import com.syrarel.leitea.model.view.LessonLEIPracticeQuestion;
import com.syrarel.leitea.model.view.LessonLEIReadingItem;
import com.syrarel.leitea.model.view.LessonLEIRolePlayDialog;
import com.syrarel.leitea.model.view.LessonLEIRolePlayItem;
import com.syrarel.leitea.model.view.LessonLEIVideoItem;
import com.syrarel.leitea.model.view.LessonOptionTestItem;
import com.syrarel.leitea.model.view.LessonPPTItem;
import com.syrarel.leitea.model.view.LessonPlainTextItem;
import com.syrarel.leitea.model.view.LessonRememberTextItem;
import com.syrarel.leitea.model.view.LessonSection;
import com.syrarel.leitea.model.view.LessonSectionItem;
import com.syrarel.leitea.model.view.LessonStatementTestItem;
import com.syrarel.leitea.model.view.LessonThinkTextItem;
import com.syrarel.leitea.model.view.LessonVideoItem;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance keeps all parse state in fields and reuses it for every file, so parseCourse must
 * not run twice at once on the same instance. Between files, parseCourse resets only the element
 * stack, the step and the current lesson fields. The text buffers carry over and are cleared on
 * start tags instead.
 */
public class CourseParser extends DefaultHandler {
    /**
     * The four parse steps, one per kind of file. Tags such as title, question, option and answer
     * appear in several files, so each callback checks the step first to decide which model object
     * the tag belongs to.
     */
    private static final int COURSE_PARSER_TYPE_MENU = 0;
    private static final int COURSE_PARSER_TYPE_GLOSSARY = 1;
    private static final int COURSE_PARSER_TYPE_TEST = 2;
    private static final int COURSE_PARSER_TYPE_CONTENT = 3;

    /**
     * Stack of local names of the open elements. startElement pushes and endElement pops the top,
     * so the last entry is the current element and the one below it is the parent. In the content
     * step, glossary tags are neither pushed nor popped, so an inline term leaves its enclosing
     * paragraph on top.
     */
    private ArrayList<String> mElementArray;
    /**
     * Text of the element being closed. It is cleared on every start tag that is pushed, so at an
     * end tag it holds only the text after the most recent start tag, plus any inline glossary
     * terms wrapped in underline markers.
     */
    private StringBuffer mElementCharacters;
    /**
     * Holds the text inside an inline glossary tag in a content file. It is emptied when the tag
     * opens, and emptied again after endElement copies its contents into the other buffers.
     */
    private StringBuffer mElementGlossary;
    /**
     * Non-null only while a transcript, subaudiotext, reading or f_text element is open in a
     * content file. Unlike mElementCharacters, nested start tags do not clear it, so it keeps the
     * whole mixed text. Nested tags are recorded in it as bold markers. Each consumer sets it back
     * to null after reading it.
     */
    private StringBuffer mElementTranscriptCharacters;
    /**
     * True between a glossary start tag and its end tag in the content step. While set, characters
     * sends text to mElementGlossary instead of mElementCharacters.
     */
    private boolean mGlossaryElement;
    /**
     * Holds one of the COURSE_PARSER_TYPE constants. It is set by parseCourse before each parse
     * and read by every callback.
     */
    private int mParseStep;

    /**
     * The result being built. It is replaced with a new Course at the start of every parseCourse
     * call.
     */
    private Course mCourse;
    private StoreCourse mStoreCourse;
    /**
     * The lesson whose content.xml is being parsed; all content-step sections are added to it.
     */
    private Lesson mCurrentLesson;
    /**
     * Base folder for media paths. It is the course folder while test.xml is parsed and the
     * lesson-NN folder while content.xml is parsed.
     */
    private String mCurrentLessonPath;
    /**
     * Finds the first run of digits in an item's type attribute; for example, "12" gives page type
     * 12. A type made only of letters leaves the page type unset.
     */
    private Pattern mNumberPattern = Pattern.compile("\\d+");
    /**
     * Used on audio response prototypes. matches() requires the whole text to be 1 to 180
     * characters from this set of word characters, whitespace and listed punctuation. Text that
     * fails is only logged; it is still stored.
     */
    private Pattern mPrototype = Pattern.compile("[\\w\\s\\$\\!\\…\\\"\\’\\£\\€\\#\\$\\“\\”\\" +
            "%\\&\\'\\(\\)\\*\\+\\,\\-\\–—\\.\\/\\:\\;\\<\\=\\>\\?\\@\\[\\\\\\]\\^\\_\\`\\{\\|" +
            "\\}\\~]{1,180}?");

    /**
     * SAX may split one element's text into several calls, so each chunk is appended rather than
     * assigned. While a glossary tag is open, its text goes only to the glossary buffer;
     * endElement later adds it to both other buffers with underline markers.
     */
    public void characters(char aChars[], int aOffset, int aLength) throws SAXException {

        String theString = new String(aChars, aOffset, aLength);
        // Every non-glossary chunk also goes to the transcript buffer whenever that buffer exists,
        // whatever element is currently open, so text in nested child elements is kept there too.
        if (!mGlossaryElement && mElementTranscriptCharacters != null) {
            mElementTranscriptCharacters.append(theString);
        }

        if (theString.length() > 0) {
            if (mGlossaryElement) {
                mElementGlossary.append(theString);
            } else {
                mElementCharacters.append(theString);
            }
        }

    }

    /**
     * Pushes the tag, resets the element text buffer, and in each step creates the model object
     * that the tag's children and endElement will fill later. New objects are always appended to
     * the end of their list, and later tags find their parent as the last entry of that list.
     */
    public void startElement(String aURI, String aLocalName,
                             String aQualifiedName, Attributes anAttributes) throws SAXException {

        // An inline glossary tag in a content file returns before the push and the text reset. The
        // enclosing element stays on top of the stack, and the text collected before the term is
        // kept.
        if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
            if (aLocalName.equals("glossary")) {
                mGlossaryElement = true;
                if (mElementGlossary != null) {
                    mElementGlossary.delete(0, mElementGlossary.length());
                } else {
                    mElementGlossary = new StringBuffer();
                }
                return;
            } else {
                // Any other tag opened while a transcript is being collected adds an opening bold
                // marker, and endElement adds the closing one. For example, <transcript>Say
                // <w>hello</w></transcript> yields "Say <b>hello</b>". The marker added when the
                // transcript tag itself opens is discarded by the buffer reset further down.
                if (mElementTranscriptCharacters != null) {
                    mElementTranscriptCharacters.append("<b>");
                }
            }
        }
        mElementArray.add(aLocalName);

        // Clearing here means the buffer read at an end tag holds only text that follows the most
        // recent pushed start tag.
        if (mElementCharacters != null) {
            mElementCharacters.delete(0, mElementCharacters.length());
        } else {
            mElementCharacters = new StringBuffer();
        }
        String _currentElement = mElementArray.get(mElementArray.size() - 1);
        String _parentElement = null;
        if (mElementArray.size() > 1) {
            _parentElement = mElementArray.get(mElementArray.size() - 2);
        }
        // In glossary.xml, each glossary element appends an empty Glossary. The word and meaning
        // children fill it in endElement, always using the last entry in the list.
        if (mParseStep == COURSE_PARSER_TYPE_GLOSSARY) {
            if (_currentElement != null && _currentElement.equals("glossary")) {
                if (mCourse.getGlossaries() == null) {
                    Glossary _glossary = new Glossary();
                    ArrayList<Glossary> _glossaries = new ArrayList<Glossary>();
                    _glossaries.add(_glossary);
                    mCourse.setGlossaries(_glossaries);
                } else {
                    Glossary _glossary = new Glossary();
                    ArrayList<Glossary> _glossaries = mCourse.getGlossaries();
                    _glossaries.add(_glossary);
                }
            }
        } else if (mParseStep == COURSE_PARSER_TYPE_TEST) {
            // In test.xml, each item directly under items becomes its own TestSection. Each
            // section holds exactly one TestSectionOptionItem, which the question, option, answer
            // and feedback end tags then fill.
            if (_parentElement != null && _parentElement.equals("items") && _currentElement != null && _currentElement.equals("item")) {
                if (mCourse.getTestSections() == null) {
                    TestSection _section = new TestSection();
                    _section.setTitle("课程测试");
                    // The index is the number of sections already present, so the first item gets
                    // 0 and the third gets 2.
                    _section.setIndex(0);

                    TestSectionOptionItem _item = new TestSectionOptionItem();
                    ArrayList<TestSectionItem> _items = new ArrayList<TestSectionItem>();
                    _items.add(_item);
                    _section.setItems(_items);

                    ArrayList<TestSection> _sections = new ArrayList<TestSection>();
                    _sections.add(_section);
                    mCourse.setTestSections(_sections);
                } else {
                    TestSection _section = new TestSection();
                    _section.setTitle("课程测试");
                    _section.setIndex(mCourse.getTestSections().size());

                    TestSectionOptionItem _item = new TestSectionOptionItem();
                    ArrayList<TestSectionItem> _items = new ArrayList<TestSectionItem>();
                    _items.add(_item);
                    _section.setItems(_items);

                    ArrayList<TestSection> _sections = mCourse.getTestSections();
                    _sections.add(_section);
                }
            } else if (_parentElement != null && _parentElement.equals("item") &&
                    _currentElement.equals("option")) {
                // Non-empty image and audio attributes are resolved under the course folder. For
                // example, imagefile "a.png" becomes "course/image/a.png". An empty attribute
                // stays empty.
                String _imageFilePath = anAttributes.getValue("imagefile");
                String _audioFilePath = anAttributes.getValue("audiofile");

                if (_imageFilePath != null && _imageFilePath.length() > 0) {
                    _imageFilePath = String.format("%s/image/%s", mCurrentLessonPath, _imageFilePath);
                }

                if (_audioFilePath != null && _audioFilePath.length() > 0) {
                    _audioFilePath = String.format("%s/audio/%s", mCurrentLessonPath, _audioFilePath);
                }

                // Option media is recorded only when the option has both attributes. The image and
                // audio paths are then appended to the last test item's lists, creating each list
                // on first use.
                if (_imageFilePath != null && _audioFilePath != null) {
                    ArrayList<TestSection> _sections = mCourse.getTestSections();
                    TestSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<TestSectionItem> _items = _section.getItems();
                    TestSectionOptionItem _item = (TestSectionOptionItem) _items.get(_items.size() - 1);

                    if (_imageFilePath != null) {
                        ArrayList<String> _imageFilePaths = _item.getImages();
                        if (_imageFilePaths == null) {
                            _imageFilePaths = new ArrayList<String>();
                            _imageFilePaths.add(_imageFilePath);
                            _item.setImages(_imageFilePaths);
                        } else {
                            _imageFilePaths.add(_imageFilePath);
                        }
                    }

                    if (_audioFilePath != null) {
                        ArrayList<String> _audioFilePaths = _item.getAudios();
                        if (_audioFilePaths == null) {
                            _audioFilePaths = new ArrayList<String>();
                            _audioFilePaths.add(_audioFilePath);
                            _item.setAudios(_audioFilePaths);
                        } else {
                            _audioFilePaths.add(_audioFilePath);
                        }
                    }
                }
            }
        } else if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
            // In content.xml, each item directly under items starts a new LessonSection. Depending
            // on the type letter, the section may get a first item. The section is appended to the
            // current lesson, and all tags nested in this item then attach to this last section.
            if (_parentElement != null && _parentElement.equals("items") && _currentElement != null && _currentElement.equals("item")) {
                String aType = anAttributes.getValue("type");
                String title = anAttributes.getValue("title");
                String aAudio = anAttributes.getValue("audio");
                String scoID = anAttributes.getValue("scoID");

                LessonSection _section = new LessonSection();
                _section.setTitle(title);
                // A trimmed scoID such as " 42 " gives 42. A missing or blank scoID gives -1, and
                // a non-numeric one makes Integer.valueOf throw NumberFormatException.
                _section.setmActivityID(scoID != null && !scoID.trim().equals("") ? Integer.valueOf(scoID.trim()) : -1);
                // Both the store course and the lesson count one page for every section item,
                // including sections whose type adds no item.
                mStoreCourse.addPageSize();
                mCurrentLesson.addPageSize();

                final Matcher m = mNumberPattern.matcher(aType);
                if (m.find()) {
                    int page = Integer.valueOf(m.group());
                    _section.setPageType(page);
                }
                // The section audio is resolved under the lesson folder as given, without
                // clearnMediaPath, so a file "intro.mp3" becomes "lesson-01/audio/intro.mp3".
                if (aAudio != null) {
                    String audio = String.format("%s/audio/%s", mCurrentLessonPath, aAudio);
                    _section.setAudio(audio);
                }

                _section.setIndex(mCurrentLesson.getSections() == null ? 0 : mCurrentLesson.getSections().size());
                // Only the exact letters B or C make the section an option test with one empty
                // LessonOptionTestItem. Its question, options, answer and feedback are filled
                // later from the item's child end tags. The section is new here, so its item list
                // is always created in the first branch.
                if (aType.equals("B") || aType.equals("C")) {
                    if (_section.getItems() == null) {
                        LessonOptionTestItem _item = new LessonOptionTestItem();
                        ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                        _item.setIndex(0);
                        _items.add(_item);
                        _section.setItems(_items);
                    } else {
                        LessonOptionTestItem _item = new LessonOptionTestItem();
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        _item.setIndex(_items.size());
                        _items.add(_item);
                    }
                } else if (aType.equals("D")) {

                    if (_section.getItems() == null) {
                        LessonStatementTestItem _item = new LessonStatementTestItem();
                        ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                        _item.setIndex(0);
                        _items.add(_item);
                        _section.setItems(_items);
                    } else {
                        LessonStatementTestItem _item = new LessonStatementTestItem();
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        _item.setIndex(_items.size());
                        _items.add(_item);
                    }
                } else if (aType.equals("E")) {
                    String video = anAttributes.getValue("url");
                    String image = anAttributes.getValue("ppt");
                    String auto_next = anAttributes.getValue("auto_next");

                    video = clearnMediaPath(video);
                    image = clearnMediaPath(image);
                    if (_section.getItems() == null) {
                        LessonPPTItem _item = new LessonPPTItem();
                        _item.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
                        _item.setImage(String.format("%s/image/%s", mCurrentLessonPath, image));
                        _item.setNext(auto_next.equals("true"));
                        _item.setIndex(0);
                        ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                        _items.add(_item);
                        _section.setItems(_items);
                    } else {
                        LessonPPTItem _item = new LessonPPTItem();
                        _item.setVideo(String.format("%s/video/%s", mCurrentLessonPath, video));
                        _item.setImage(String.format("%s/image/%s", mCurrentLessonPath, image));
                        _item.setNext(auto_next.equals("true"));
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        _item.setIndex(_items.size());
                        _items.add(_item);
                    }
                } else if (aType.equals("F")) {

                }
                // The index set here replaces the earlier one with the same value, the section's
                // position in the lesson's list.
                if (mCurrentLesson.getSections() == null) {
                    ArrayList<LessonSection> _sections = new ArrayList<LessonSection>();
                    _section.setIndex(0);
                    _sections.add(_section);
                    mCurrentLesson.setSections(_sections);
                } else {
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    _section.setIndex(_sections.size());
                    _sections.add(_section);
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("para_image")) {
                // A para_image with a blank url only logs; otherwise a LessonImageItem with the
                // resolved path is appended to the last section.
                String _imgPath = anAttributes.getValue("url").trim();
                if (!_imgPath.equals("")) {
                    _imgPath = String.format("%s/image/%s", mCurrentLessonPath, _imgPath);

                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);

                    if (_section.getItems() == null) {
                        LessonImageItem _item = new LessonImageItem();
                        _item.setImage(_imgPath);
                        _item.setIndex(0);
                        ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                        _items.add(_item);
                        _section.setItems(_items);

                    } else {
                        LessonImageItem _item = new LessonImageItem();
                        _item.setImage(_imgPath);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        _item.setIndex(_items.size());
                        _items.add(_item);
                    }
                } else {
                    LogUtil.debug("Error when parsing image");
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("para_video")) {
                // A video needs both url and icon attributes. The url must be non-blank after
                // trimming, while a blank icon leaves the cover as an empty string. Both paths go
                // under the video folder, so url "video\intro.mp4" becomes
                // "lesson-01/video/intro.mp4".
                if (anAttributes.getValue("url") != null && anAttributes.getValue("icon") != null) {
                    String _videoPath = anAttributes.getValue("url").trim();
                    String _coverPath = anAttributes.getValue("icon").trim();
                    if (!_videoPath.equals("")) {
                        _videoPath = clearnMediaPath(_videoPath);
                        _videoPath = String.format("%s/video/%s", mCurrentLessonPath, _videoPath);
                        if (!_coverPath.equals("")) {
                            _coverPath = clearnMediaPath(_coverPath);
                            _coverPath = String.format("%s/video/%s", mCurrentLessonPath, _coverPath);
                        }
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);

                        if (_section.getItems() == null) {
                            LessonVideoItem _item = new LessonVideoItem();
                            _item.setVideo(_videoPath);
                            _item.setCover(_coverPath);
                            _item.setIndex(0);
                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonVideoItem _item = new LessonVideoItem();
                            _item.setVideo(_videoPath);
                            _item.setCover(_coverPath);
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                    } else {
                        LogUtil.debug("Error when parsing video");
                    }
                } else {
                    LogUtil.debug("Error when parsing video");
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("thinkaboutit")) {

                // Creates an empty think item. Its text comes from a later title or question child
                // and its answer from an answer child, each set in endElement.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                if (_section.getItems() == null) {
                    LessonThinkTextItem _item = new LessonThinkTextItem();

                    ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                    _item.setIndex(0);
                    _items.add(_item);
                    _section.setItems(_items);
                } else {
                    LessonThinkTextItem _item = new LessonThinkTextItem();
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    _item.setIndex(_items.size());
                    _items.add(_item);
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("f_audio")) {

                // Creates an empty audio item; its direction, cover, audio file and transcript are
                // filled by the f_audio child end tags.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIAudioItem _item = new LessonLEIAudioItem();
                _item.setIndex(_items.size());
                _items.add(_item);
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("f_video")) {

                // Creates an empty video item, filled by the direction, videopost, videofile and
                // transcript children.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIVideoItem _item = new LessonLEIVideoItem();
                _item.setIndex(_items.size());
                _items.add(_item);
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("practice")) {

                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                // The practice flag marks the whole section, not only this item.
                _section.setIsPracticeSection(true);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIPracticeItem _item = new LessonLEIPracticeItem();
                _item.setIndex(_items.size());
                _items.add(_item);
            } else if (_parentElement != null && _parentElement.equals("practice") && _currentElement != null && _currentElement.equals("exer")) {

                // Each exer adds a practice question to the last practice item. The type attribute
                // is mapped to a code: mc 1, mp 2, ti 3, tf 4, sa 5. A missing or unlisted type
                // sets no code, and endElement later treats such answers as comma-separated option
                // numbers.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                ArrayList<LessonSectionItem> _items = _section.getItems();
                LessonLEIPracticeItem _item = (LessonLEIPracticeItem) _items.get(_items.size() - 1);
                ArrayList<LessonLEIPracticeQuestion> _questions = _item.getQuestions();
                if (_questions == null) {
                    _questions = new ArrayList<LessonLEIPracticeQuestion>();
                    _item.setQuestions(_questions);
                }

                LessonLEIPracticeQuestion _question = new LessonLEIPracticeQuestion();

                String type = anAttributes.getValue("type");
                if (type != null) {
                    if (type.equals("mc")) {
                        _question.setType(1);
                    } else if (type.equals("mp")) {
                        _question.setType(2);
                    } else if (type.equals("tf")) {
                        _question.setType(4);
                    } else if (type.equals("ti")) {
                        _question.setType(3);
                    } else if (type.equals("sa")) {
                        _question.setType(5);
                    }
                }

                _questions.add(_question);
            } else if (_parentElement != null && _parentElement.equals("exer") && _currentElement != null && _currentElement.equals("question")) {
                // The question text is taken in endElement.
            } else if (_parentElement != null && _parentElement.equals("exer") && _currentElement != null && _currentElement.equals("option")) {

                // Each option start tag appends exactly one image entry and one audio entry to the
                // last question: the resolved path, an empty string, or null when the attribute is
                // missing. This keeps both lists in step with the option count, and the end of
                // exer relies on that to count image-only options.
                String _imageFile = anAttributes.getValue("imagefile");
                String _audioFile = anAttributes.getValue("audiofile");

                if (_imageFile != null && _imageFile.length() > 0) {
                    _imageFile = String.format("%s/image/%s", mCurrentLessonPath, _imageFile);
                }

                if (_audioFile != null && _audioFile.length() > 0) {
                    _audioFile = String.format("%s/audio/%s", mCurrentLessonPath, _audioFile);
                }

                ArrayList<LessonSection> _sectionArray = mCurrentLesson.getSections();
                LessonSection _section = _sectionArray.get(_sectionArray.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                LessonLEIPracticeItem _item = (LessonLEIPracticeItem) _items.get(_items.size() - 1);

                ArrayList<LessonLEIPracticeQuestion> _questions = _item.getQuestions();
                LessonLEIPracticeQuestion _question = _questions.get(_questions.size() - 1);

                ArrayList<String> _images = _question.getImages();
                if (_images == null) {
                    _images = new ArrayList<String>();
                    _images.add(_imageFile);
                    _question.setImages(_images);
                } else {
                    _images.add(_imageFile);
                }

                ArrayList<String> _audios = _question.getAudios();
                if (_audios == null) {
                    _audios = new ArrayList<String>();
                    _audios.add(_audioFile);
                    _question.setAudios(_audios);
                } else {
                    _audios.add(_audioFile);
                }

            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("f_image")) {

                // Same handling as para_image, but it appends a LessonLEIPlainImageItem.
                String _imgPath = anAttributes.getValue("url").trim();
                if (!_imgPath.equals("")) {
                    _imgPath = String.format("%s/image/%s", mCurrentLessonPath, _imgPath);

                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);

                    if (_section.getItems() == null) {
                        LessonLEIPlainImageItem _item = new LessonLEIPlainImageItem();
                        _item.setImage(_imgPath);
                        _item.setIndex(0);
                        ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                        _items.add(_item);
                        _section.setItems(_items);
                    } else {
                        LessonLEIPlainImageItem _item = new LessonLEIPlainImageItem();
                        _item.setImage(_imgPath);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        _item.setIndex(_items.size());
                        _items.add(_item);
                    }
                } else {
                    LogUtil.debug("Error when parsing image");
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("roleplay")) {

                // Builds a role-play item from its attributes. The cover is starterImage under the
                // image folder and the video is fullVideofile under the video folder. Speaker
                // names and pictures are stored as two-entry lists, speaker 1 at position 0 and
                // speaker 2 at position 1, matching the speakernum conversion in endElement.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIRolePlayItem _item = new LessonLEIRolePlayItem();
                String starterImage = anAttributes.getValue("starterImage");
                String fullVideofile = anAttributes.getValue("fullVideofile");
                String speaker1Name = anAttributes.getValue("speaker1Name");
                String speaker2Name = anAttributes.getValue("speaker2Name");
                String speaker1Picture = anAttributes.getValue("speaker1Picture");
                String speaker2Picture = anAttributes.getValue("speaker2Picture");

                starterImage = String.format("%s/image/%s", mCurrentLessonPath, starterImage);
                fullVideofile = String.format("%s/video/%s", mCurrentLessonPath, fullVideofile);

                _item.setCover(starterImage);
                _item.setVideo(fullVideofile);

                ArrayList<String> _speakerNames = new ArrayList<String>();
                _speakerNames.add(speaker1Name);
                _speakerNames.add(speaker2Name);
                _item.setSpeakerNames(_speakerNames);

                speaker1Picture = String.format("%s/image/%s", mCurrentLessonPath, speaker1Picture);
                speaker2Picture = String.format("%s/image/%s", mCurrentLessonPath, speaker2Picture);

                ArrayList<String> _speakerImages = new ArrayList<String>();
                _speakerImages.add(speaker1Picture);
                _speakerImages.add(speaker2Picture);
                _item.setSpeakerImages(_speakerImages);

                _item.setIndex(_items.size());
                _items.add(_item);
            } else if (_parentElement != null && _parentElement.equals("roleplay") && _currentElement != null && _currentElement.equals("dialog")) {

                // Each dialog adds an empty line to the last role-play item; its video, speaker,
                // transcript, help scripts and duration come from child end tags.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                ArrayList<LessonSectionItem> _items = _section.getItems();
                LessonLEIRolePlayItem _item = (LessonLEIRolePlayItem) _items.get(_items.size() - 1);

                ArrayList<LessonLEIRolePlayDialog> _dialogs = _item.getSpeakerDialogs();
                if (_dialogs == null) {
                    _dialogs = new ArrayList<LessonLEIRolePlayDialog>();
                    _item.setSpeakerDialogs(_dialogs);
                }

                LessonLEIRolePlayDialog _dialog = new LessonLEIRolePlayDialog();
                _dialogs.add(_dialog);
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("audiotext")) {

                // Creates an audio-text item whose entries are added by subaudiotext children.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIAudioTextItem _item = new LessonLEIAudioTextItem();
                _item.setIndex(_items.size());
                _items.add(_item);

            } else if (_parentElement != null && _parentElement.equals("audiotext") && _currentElement != null && _currentElement.equals("subaudiotext")) {

                // Each subaudiotext adds an entry with its audio file resolved under the audio
                // folder. It also starts a fresh transcript buffer, so all text and nested markup
                // up to its end tag becomes the entry's text.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                ArrayList<LessonSectionItem> _items = _section.getItems();
                LessonLEIAudioTextItem _item = (LessonLEIAudioTextItem) _items.get(_items.size() - 1);

                ArrayList<LessonLEIAudioText> _dialogs = _item.getAudioTexts();
                if (_dialogs == null) {
                    _dialogs = new ArrayList<LessonLEIAudioText>();
                    _item.setAudioTexts(_dialogs);
                }

                LessonLEIAudioText _dialog = new LessonLEIAudioText();
                String audiofile = anAttributes.getValue("audiofile");

                audiofile = clearnMediaPath(audiofile);
                audiofile = String.format("%s/audio/%s", mCurrentLessonPath, audiofile);
                _dialog.setAudio(audiofile);
                _dialogs.add(_dialog);

                if (mElementTranscriptCharacters != null) {
                    mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
                } else {
                    mElementTranscriptCharacters = new StringBuffer();
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("audresp")) {

                // The section record count comes from the minutimes attribute, for example "3"
                // gives 3. When the attribute is absent, the count is 1.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);

                ArrayList<LessonSectionItem> _items = _section.getItems();
                int minitimes = anAttributes.getIndex("minutimes");
                if (minitimes != -1) {
                    _section.setRecordCount(Integer.valueOf(anAttributes.getValue("minutimes")));
                } else {
                    _section.setRecordCount(1);
                }

                if (_items == null) {
                    _items = new ArrayList<LessonSectionItem>();
                    _section.setItems(_items);
                }

                LessonLEIAudioResponseItem _item = new LessonLEIAudioResponseItem();
                _item.setIndex(_items.size());
                _items.add(_item);

            } else if (_parentElement != null && _parentElement.equals("audresp") && _currentElement != null && _currentElement.equals("audioresponse")) {
                // Each audioresponse adds a response to the last audio-response item, keeping the
                // playback attribute as given, possibly null. Its direction, audio, model,
                // prototype and type come from child end tags.
                ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                LessonSection _section = _sections.get(_sections.size() - 1);
                ArrayList<LessonSectionItem> _items = _section.getItems();
                LessonLEIAudioResponseItem _item = (LessonLEIAudioResponseItem) _items.get(_items.size() - 1);

                ArrayList<LessonLEIAudioResponse> _responses = _item.getResponses();
                if (_responses == null) {
                    _responses = new ArrayList<LessonLEIAudioResponse>();
                    _item.setResponses(_responses);
                }
                String playback = anAttributes.getValue("playback");
                LessonLEIAudioResponse _response = new LessonLEIAudioResponse();
                _response.setPlayback(playback);

                _responses.add(_response);

            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("reading")) {

                // Reading, transcript and f_text elements each start an empty transcript buffer.
                // Their end tags read the collected text and set the buffer back to null.
                if (mElementTranscriptCharacters != null) {
                    mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
                } else {
                    mElementTranscriptCharacters = new StringBuffer();
                }

            } else if (_parentElement != null && (_parentElement.equals("f_video") || _parentElement.equals("f_audio") ||
                    _parentElement.equals("dialog")) && _currentElement != null && _currentElement.equals("transcript")) {

                if (mElementTranscriptCharacters != null) {
                    mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
                } else {
                    mElementTranscriptCharacters = new StringBuffer();
                }
            } else if (_parentElement != null && _parentElement.equals("item") && _currentElement != null && _currentElement.equals("f_text")) {
                if (mElementTranscriptCharacters != null) {
                    mElementTranscriptCharacters.delete(0, mElementTranscriptCharacters.length());
                } else {
                    mElementTranscriptCharacters = new StringBuffer();
                }

            }
        }
    }

    /**
     * Fills the most recent model object from the text of the closing tag, then pops the stack.
     * The filling step runs only when that text is non-empty, so an empty element leaves its field
     * unset, but the pop at the end always runs.
     */
    public void endElement(String aURI, String aLocalName, String aQualifiedName) throws SAXException {

        if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
            // A closing glossary tag adds its term, wrapped in spaces and underline markers, to
            // the enclosing element's text and to any open transcript. For example, "Use a
            // <glossary>noun</glossary> here" becomes "Use a  <u>noun</u>  here". The early return
            // skips the pop because the tag was never pushed.
            if (aLocalName.equals("glossary")) {
                mGlossaryElement = false;
                if (mElementGlossary.length() > 0) {
                    mElementCharacters.append(" <u>");
                    mElementCharacters.append(mElementGlossary);
                    mElementCharacters.append("</u> ");
                    if (mElementTranscriptCharacters != null) {
                        mElementTranscriptCharacters.append(" <u>");
                        mElementTranscriptCharacters.append(mElementGlossary);
                        mElementTranscriptCharacters.append("</u> ");
                    }
                }
                mElementGlossary.delete(0, mElementGlossary.length());
                return;
            } else {
                // Closes the bold marker opened in startElement for every nested tag. The four
                // container tags that own the buffer get no closing marker, because their opening
                // marker was discarded.
                if (mElementTranscriptCharacters != null && !aLocalName.equals("transcript") && !aLocalName.equals("subaudiotext") &&
                        !aLocalName.equals("reading") && !aLocalName.equals("f_text")) {
                    mElementTranscriptCharacters.append("</b>");
                }
            }
        }
        if (mElementCharacters.length() > 0) {
            String _currentElement = mElementArray.get(mElementArray.size() - 1);
            String _parentElement = null;
            if (mElementArray.size() > 1) {
                _parentElement = mElementArray.get(mElementArray.size() - 2);
            }
            // In menu.xml, the children of course set course fields. Numeric fields use
            // Integer.valueOf, so a non-numeric validity, minratio or passmark throws.
            if (mParseStep == COURSE_PARSER_TYPE_MENU) {
                if (_parentElement != null && _parentElement.equals("course")) {

                    if (_currentElement.equals("title")) {
                        mCourse.setTitle(mElementCharacters.toString());
                    } else if (_currentElement.equals("type")) {
                        mCourse.setType(mElementCharacters.toString());
                    } else if (_currentElement.equals("validity")) {
                        mCourse.setValidity(Integer.valueOf(mElementCharacters.toString()));
                    } else if (_currentElement.equals("mintime")) {
                        // A mintime with extra characters falls back to its digits only. For
                        // example, "30 min" fails the first parse, keeps "30" and stores 30.
                        try {
                            mCourse.setMintime(Integer.valueOf(mElementCharacters.toString()));
                        } catch (NumberFormatException exception) {
                            errorLog(exception);
                            String mintime = mElementCharacters.toString();
                            StringBuffer source = new StringBuffer();
                            for (int i = 0; i < mintime.length(); i++) {
                                char str = mintime.charAt(i);
                                if (str >= '0' && str <= '9') {
                                    source.append(str);
                                }
                            }
                            mCourse.setMintime(Integer.valueOf(source.toString()));
                        }
                    } else if (_currentElement.equals("minratio")) {
                        mCourse.setMinratio(Integer.valueOf(mElementCharacters.toString()));
                    } else if (_currentElement.equals("passmark")) {
                        mCourse.setPassmark(Integer.valueOf(mElementCharacters.toString()));
                    } else if (_currentElement.equals("intro")) {
                        mCourse.setIntroduction(mElementCharacters.toString());
                    } else if (_currentElement.equals("lo")) {
                        mCourse.setObjective(mElementCharacters.toString());
                    }
                } else if (_parentElement != null && _parentElement.equals("item") && mElementArray.size() == 5) {
                    if (_currentElement.equals("title")) {

                        // The lesson index is its position in the menu, and the id joins the
                        // course id and that index. For example, course "C7" with two lessons
                        // already gets "C7-2" for the third. parseCourse later maps lesson index i
                        // to folder lesson-(i+1).
                        int index = mCourse.getLessons() == null ? 0 : mCourse.getLessons().size();

                        Lesson _lesson = new Lesson();
                        _lesson.setId(String.format("%s-%d", mCourse.getId(), index));
                        _lesson.setTitle(mElementCharacters.toString());
                        _lesson.setIndex(index);

                        if (mCourse.getLessons() == null) {
                            ArrayList<Lesson> _lessons = new ArrayList<Lesson>();
                            _lessons.add(_lesson);
                            mCourse.setLessons(_lessons);
                        } else {
                            ArrayList<Lesson> _lessons = mCourse.getLessons();
                            _lessons.add(_lesson);
                        }
                    }
                }
            } else if (mParseStep == COURSE_PARSER_TYPE_GLOSSARY) {
                // word and meaning set the name and content of the Glossary appended when the
                // enclosing glossary element opened.
                if (_currentElement.equals("word")) {
                    ArrayList<Glossary> _glossaries = mCourse.getGlossaries();
                    Glossary _glossary = _glossaries.get(_glossaries.size() - 1);
                    _glossary.setName(mElementCharacters.toString());
                } else if (_currentElement.equals("meaning")) {
                    ArrayList<Glossary> _glossaries = mCourse.getGlossaries();
                    Glossary _glossary = _glossaries.get(_glossaries.size() - 1);
                    _glossary.setContent(mElementCharacters.toString());
                }
            } else if (mParseStep == COURSE_PARSER_TYPE_TEST) {
                if (_parentElement != null && _parentElement.equals("item")) {
                    // The test question, each option in document order, the answers and the
                    // feedback all go to the single option item of the last test section.
                    if (_currentElement.equals("question")) {
                        ArrayList<TestSection> _sections = mCourse.getTestSections();
                        TestSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<TestSectionItem> _items = _section.getItems();
                        TestSectionOptionItem _item = (TestSectionOptionItem) _items.get(_items.size() - 1);
                        _item.setQuestion(mElementCharacters.toString());
                    } else if (_currentElement.equals("option")) {
                        ArrayList<TestSection> _sections = mCourse.getTestSections();
                        TestSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<TestSectionItem> _items = _section.getItems();
                        TestSectionOptionItem _item = (TestSectionOptionItem) _items.get(_items.size() - 1);
                        if (_item.getOptions() == null) {
                            ArrayList<String> _options = new ArrayList<String>();
                            _options.add(mElementCharacters.toString());
                            _item.setOptions(_options);
                        } else {
                            ArrayList<String> _options = _item.getOptions();
                            _options.add(mElementCharacters.toString());
                        }
                    } else if (_currentElement.equals("answer")) {
                        // Answers are comma-separated option numbers, sorted ascending. "3,1"
                        // gives [1, 3]. A piece that Integer.valueOf rejects is skipped, so "1, 2"
                        // gives [1], because " 2" has a leading space.
                        ArrayList<TestSection> _sections = mCourse.getTestSections();
                        TestSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<TestSectionItem> _items = _section.getItems();
                        TestSectionOptionItem _item = (TestSectionOptionItem) _items.get(_items.size() - 1);

                        ArrayList<Integer> _answers = new ArrayList<Integer>();
                        String[] _answerStringArray = mElementCharacters.toString().split(",");
                        for (String i : _answerStringArray) {
                            try {
                                _answers.add(Integer.valueOf(i));
                            } catch (Exception exception) {
                                errorLog(exception);
                                exception.printStackTrace();
                            }
                        }

                        Collections.sort(_answers, new Comparator<Integer>() {
                            public int compare(Integer object1, Integer object2) {
                                return object1.compareTo(object2);
                            }
                        });

                        _item.setAnswers(_answers);
                    } else if (_currentElement.equals("feedback")) {

                        ArrayList<TestSection> _sections = mCourse.getTestSections();
                        ArrayList<TestSectionItem> _items = _sections.get(_sections.size() - 1).getItems();
                        TestSectionOptionItem _item = (TestSectionOptionItem) _items.get(_items.size() - 1);
                        _item.setFeedback(mElementCharacters.toString());
                    }
                }
            } else if (mParseStep == COURSE_PARSER_TYPE_CONTENT) {
                if (_parentElement != null && _parentElement.equals("item")) {
                    // A para_text always becomes its own LessonPlainTextItem with the collected
                    // text, including any underlined glossary terms.
                    if (_currentElement.equals("para_text")) {

                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonPlainTextItem _item = new LessonPlainTextItem();
                            _item.setText(mElementCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonPlainTextItem _item = new LessonPlainTextItem();
                            _item.setText(mElementCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                    } else if (_currentElement.equals("para_li")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);

                        // The list text is split on bullet characters. Each piece goes through
                        // clearnMediaPath and trim, empty pieces are dropped, and the rest get a
                        // bullet and a space in front. For example, "•One •Two" gives ["• One", "•
                        // Two"].
                        String[] list = mElementCharacters.toString().split("•");
                        ArrayList<String> mList = new ArrayList<String>();
                        for (int i = 0; i < list.length; i++) {
                            String listString = list[i];
                            listString = clearnMediaPath(listString);
                            listString = listString.trim();
                            if (listString.length() > 0) {
                                mList.add("• " + listString);
                            }
                        }

                        // The list is attached to the last plain text item, adding an empty one if needed.
                        ArrayList<LessonSectionItem> _items;
                        if (_section.getItems() == null) {
                            LessonPlainTextItem _item = new LessonPlainTextItem();
                            _item.setText("");

                            _items = new ArrayList<LessonSectionItem>();
                            _item.setIndex(0);
                            _items.add(_item);
                            _section.setItems(_items);

                        } else {
                            _items = _section.getItems();
                            LessonSectionItem _item = _items.get(_items.size() - 1);
                            // Type code 1 is treated as a plain text item: the cast below relies
                            // on that. Any other last item gets a new empty text item after it, so
                            // the list never attaches to an item of another kind.
                            if (_item.getType() != 1) {
                                LessonPlainTextItem _temp = new LessonPlainTextItem();
                                _temp.setText("");
                                _temp.setIndex(_items.size());
                                _items.add(_temp);
                            }
                        }

                        _items = _section.getItems();
                        LessonPlainTextItem _item = (LessonPlainTextItem) _items.get(_items.size() - 1);
                        _item.setList(mList);
                    }

                    else if (_currentElement.equals("diduknow")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonDidYouKnowTextItem _item = new LessonDidYouKnowTextItem();
                            _item.setText(mElementCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonDidYouKnowTextItem _item = new LessonDidYouKnowTextItem();
                            _item.setText(mElementCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                    } else if (_currentElement.equals("example")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonExampleTextItem _item = new LessonExampleTextItem();
                            _item.setText(mElementCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonExampleTextItem _item = new LessonExampleTextItem();
                            _item.setText(mElementCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                    } else if (_currentElement.equals("remember")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonRememberTextItem _item = new LessonRememberTextItem();
                            _item.setText(mElementCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonRememberTextItem _item = new LessonRememberTextItem();
                            _item.setText(mElementCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                    } else if (_currentElement.equals("important")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonImportantTextItem _item = new LessonImportantTextItem();
                            _item.setText(mElementCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonImportantTextItem _item = new LessonImportantTextItem();
                            _item.setText(mElementCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }

                    } else if (_currentElement.equals("question")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonOptionTestItem _item = (LessonOptionTestItem) _items.get(_items.size() - 1);

                        _item.setQuestion(mElementCharacters.toString());
                    } else if (_currentElement.equals("option")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonOptionTestItem _item = (LessonOptionTestItem) _items.get(_items.size() - 1);

                        if (_item.getOptions() == null) {
                            ArrayList<String> _options = new ArrayList<String>();
                            _options.add(mElementCharacters.toString());
                            _item.setOptions(_options);
                        } else {
                            ArrayList<String> _options = _item.getOptions();
                            _options.add(mElementCharacters.toString());
                        }
                    } else if (_currentElement.equals("answer")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonOptionTestItem _item = (LessonOptionTestItem) _items.get(_items.size() - 1);

                        // Same answer parsing as in test.xml: comma-separated numbers sorted
                        // ascending, with unparsable pieces skipped.
                        ArrayList<Integer> _answers = new ArrayList<Integer>();
                        String[] _answerStringArray = mElementCharacters.toString().split(",");
                        for (String i : _answerStringArray) {
                            try {
                                _answers.add(Integer.valueOf(i));
                            } catch (NumberFormatException exception) {
                                errorLog(exception);
                                exception.printStackTrace();
                            }
                        }

                        Collections.sort(_answers, new Comparator<Integer>() {
                            public int compare(Integer object1, Integer object2) {
                                return object1.compareTo(object2);
                            }
                        });

                        _item.setAnswers(_answers);
                    } else if (_currentElement.equals("feedback")) {


                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonOptionTestItem _item = (LessonOptionTestItem) _items.get(_items.size() - 1);
                        _item.setFeedback(mElementCharacters.toString());
                    } else if (_currentElement.equals("note")) {

                        // note and statement fill the LessonStatementTestItem that type D created.
                        // Statements are appended in document order.
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonStatementTestItem _item = (LessonStatementTestItem) _items.get(_items.size() - 1);
                        _item.setNote(mElementCharacters.toString());
                    } else if (_currentElement.equals("statement")) {

                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonStatementTestItem _item = (LessonStatementTestItem) _items.get(_items.size() - 1);

                        if (_item.getStatements() == null) {
                            ArrayList<String> _statements = new ArrayList<String>();
                            _statements.add(mElementCharacters.toString());
                            _item.setStatements(_statements);
                        } else {
                            ArrayList<String> _statements = _item.getStatements();
                            _statements.add(mElementCharacters.toString());
                        }
                    } else if (_currentElement.equals("f_text")) {
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {

                            LessonLEIPlainTextItem _item = new LessonLEIPlainTextItem();
                            _item.setText(mElementTranscriptCharacters.toString());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonLEIPlainTextItem _item = new LessonLEIPlainTextItem();
                            _item.setText(mElementTranscriptCharacters.toString());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                        mElementTranscriptCharacters = null;
                    } else if (_currentElement.equals("reading")) {
                        // The reading text has its edge tabs and newlines removed and the
                        // indentation after line breaks collapsed, then is trimmed.
                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        if (_section.getItems() == null) {
                            LessonLEIReadingItem _item = new LessonLEIReadingItem();
                            _item.setText(cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim());
                            _item.setIndex(0);

                            ArrayList<LessonSectionItem> _items = new ArrayList<LessonSectionItem>();
                            _items.add(_item);
                            _section.setItems(_items);
                        } else {
                            LessonLEIReadingItem _item = new LessonLEIReadingItem();
                            _item.setText(cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim());
                            ArrayList<LessonSectionItem> _items = _section.getItems();
                            _item.setIndex(_items.size());
                            _items.add(_item);
                        }
                        mElementTranscriptCharacters = null;
                    }

                } else if (_parentElement != null && _parentElement.equals("thinkaboutit")) {

                    // Both title and question set the same text field, so when both are present,
                    // the one closed last wins.
                    if (_currentElement.equals("title") || _currentElement.equals("question")) {

                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonThinkTextItem _item = (LessonThinkTextItem) _items.get(_items.size() - 1);
                        _item.setText(mElementCharacters.toString());
                    } else if (_currentElement.equals("answer")) {

                        ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                        LessonSection _section = _sections.get(_sections.size() - 1);
                        ArrayList<LessonSectionItem> _items = _section.getItems();
                        LessonThinkTextItem _item = (LessonThinkTextItem) _items.get(_items.size() - 1);
                        _item.setAnswer(mElementCharacters.toString());
                    }
                } else if (_parentElement != null && _parentElement.equals("f_audio")) {

                    // Children of f_audio fill the last audio item. The poster is resolved under
                    // the image folder and the audio file under the audio folder, both after
                    // clearnMediaPath. The transcript comes from the transcript buffer, cleaned
                    // and trimmed, and the buffer is then released.
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIAudioItem _item = (LessonLEIAudioItem) _items.get(_items.size() - 1);

                    if (_currentElement.equals("direction")) {
                        _item.setDirection(mElementCharacters.toString());
                    } else if (_currentElement.equals("audiopost")) {
                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);
                        _item.setCover(String.format("%s/image/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("audiofile")) {
                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);
                        _item.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("transcript")) {
                        String result = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
                        _item.setTranscript(result);
                        mElementTranscriptCharacters = null;
                    }
                } else if (_parentElement != null && _parentElement.equals("f_video")) {

                    // Children of f_video fill the last video item in the same way, with the
                    // poster under the image folder and the video under the video folder.
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIVideoItem _item = (LessonLEIVideoItem) _items.get(_items.size() - 1);

                    if (_currentElement.equals("direction")) {
                        _item.setDirection(mElementCharacters.toString());
                    } else if (_currentElement.equals("videopost")) {
                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);

                        _item.setCover(String.format("%s/image/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("videofile")) {
                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);
                        _item.setVideo(String.format("%s/video/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("transcript")) {
                        String result = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
                        _item.setTranscript(result);
                        mElementTranscriptCharacters = null;
                    }
                } else if (_parentElement != null && _parentElement.equals("exer")) {

                    // Children of exer fill the last practice question. Options are appended in
                    // document order, and the answer format depends on the type code set when the
                    // exer opened.
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIPracticeItem _item = (LessonLEIPracticeItem) _items.get(_items.size() - 1);
                    ArrayList<LessonLEIPracticeQuestion> questions = _item.getQuestions();

                    LessonLEIPracticeQuestion _question = questions.get(questions.size() - 1);


                    if (_currentElement.equals("question")) {
                        _question.setQuestion(mElementCharacters.toString());
                    } else if (_currentElement.equals("option")) {
                        ArrayList<String> opti = _question.getOptions();
                        if(opti == null){
                            opti = new ArrayList<String>();
                            opti.add(mElementCharacters.toString());
                            _question.setOptions(opti);
                        }else {
                            opti.add(mElementCharacters.toString());
                        }
                    } else if (_currentElement.equals("answer")) {

                        // Short-answer (5) and fill-in (3) questions keep each answer element's
                        // text as one string, adding to any earlier answers for the same question.
                        if (_question.getType() == 5) {
                            ArrayList<String> items = _question.getNewAnswers();
                            if (items == null) {
                                items = new ArrayList<String>();
                            }
                            String text = mElementCharacters.toString();
                            items.add(text);
                            _question.setNewAnswers(items);
                        } else if (_question.getType() == 3) {
                            ArrayList<String> items = _question.getNewAnswers();
                            if (items == null) {
                                items = new ArrayList<String>();
                            }
                            String text = mElementCharacters.toString();
                            items.add(text);
                            _question.setNewAnswers(items);
                        } else if (_question.getType() == 4) {
                            // True/false (4) answers are split on semicolons. For example, "T;F;T"
                            // adds three entries in that order.
                            ArrayList<String> items = _question.getNewAnswers();
                            if (items == null) {
                                items = new ArrayList<String>();
                            }
                            String text = mElementCharacters.toString();
                            String[] texts = text.split(";");
                            for (int i = 0 ; i < texts.length ; i ++) {
                                items.add(texts[i]);
                            }
                            _question.setNewAnswers(items);
                        } else {
                            // Other types take comma-separated option numbers, sorted ascending,
                            // with unparsable pieces skipped.
                            ArrayList<Integer> _answers = new ArrayList<Integer>();
                            String[] _answerStringArray = mElementCharacters.toString().split(",");
                            for (String i : _answerStringArray) {
                                try {
                                    _answers.add(Integer.valueOf(i));
                                } catch (NumberFormatException exception) {
                                    errorLog(exception);
                                    exception.printStackTrace();
                                }
                            }
                            Collections.sort(_answers, new Comparator<Integer>() {
                                public int compare(Integer object1, Integer object2) {
                                    return object1.compareTo(object2);
                                }
                            });
                            _question.setAnswers(_answers);
                        }
                    }
                } else if (_parentElement != null && _parentElement.equals("practice") && _currentElement != null && _currentElement.equals("exer")) {
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIPracticeItem _item = (LessonLEIPracticeItem) _items.get(_items.size() - 1);
                    ArrayList<LessonLEIPracticeQuestion> _questions = _item.getQuestions();
                    LessonLEIPracticeQuestion _question = _questions.get(_questions.size() - 1);

                    // Image-only questions get one empty option per image.
                    ArrayList<String> _options = _question.getOptions();
                    ArrayList<String> _images = _question.getImages();
                    if (_options == null && _images != null) {
                        _options = new ArrayList<String>();
                        for (int i = 0; i < _images.size(); i++) {
                            String _option = "";
                            _options.add(_option);
                        }
                        _question.setOptions(_options);
                    }

                } else if (_parentElement != null && _parentElement.equals("dialog")) {

                    // Children of dialog fill the last line of the last role-play item.
                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIRolePlayItem _item = (LessonLEIRolePlayItem) _items.get(_items.size() - 1);

                    ArrayList<LessonLEIRolePlayDialog> _dialogs = _item.getSpeakerDialogs();
                    LessonLEIRolePlayDialog _dialog = _dialogs.get(_dialogs.size() - 1);

                    if (_currentElement.equals("videofile")) {

                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);
                        _dialog.setVideo(String.format("%s/video/%s", mCurrentLessonPath, path));

                    } else if (_currentElement.equals("speakernum")) {
                        // speakernum is 1-based in the file and stored 0-based, so 2 selects the
                        // second entry in the speaker name and picture lists.
                        _dialog.setSpeaker(Integer.valueOf(mElementCharacters.toString()) - 1);
                    } else if (_currentElement.equals("transcript")) {
                        String result = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
                        _dialog.setTranscript(result);
                        mElementTranscriptCharacters = null;
                    } else if (_currentElement.equals("noblanks") || _currentElement.equals("withblanks")) {
                        ArrayList<String> items = _dialog.getHelpscripts();
                        if (items == null) {
                            items = new ArrayList<String>();
                            _dialog.setHelpscripts(items);
                        }

                        String text = mElementCharacters.toString();
                        items.add(text);

                    } else if (_currentElement.equals("seconds")) {
                        _dialog.setDuration(Integer.valueOf(mElementCharacters.toString()) - 1);
                    }

                } else if (_parentElement != null && _parentElement.equals("audiotext") && _currentElement != null && _currentElement.equals("subaudiotext")) {

                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIAudioTextItem _item = (LessonLEIAudioTextItem) _items.get(_items.size() - 1);

                    ArrayList<LessonLEIAudioText> _dialogs = _item.getAudioTexts();
                    LessonLEIAudioText _dialog = _dialogs.get(_dialogs.size() - 1);

                    String result = cleanTranscriptCharacters(mElementTranscriptCharacters.toString()).trim();
                    _dialog.setText(result);
                    mElementTranscriptCharacters = null;

                } else if (_parentElement != null && _parentElement.equals("audioresponse")) {

                    ArrayList<LessonSection> _sections = mCurrentLesson.getSections();
                    LessonSection _section = _sections.get(_sections.size() - 1);
                    ArrayList<LessonSectionItem> _items = _section.getItems();
                    LessonLEIAudioResponseItem _item = (LessonLEIAudioResponseItem) _items.get(_items.size() - 1);

                    ArrayList<LessonLEIAudioResponse> _responses = _item.getResponses();
                    LessonLEIAudioResponse _response = _responses.get(_responses.size() - 1);

                    if (_currentElement.equals("direction")) {
                        _response.setText(mElementCharacters.toString());
                    } else if (_currentElement.equals("audiofile")) {

                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);

                        _response.setAudio(String.format("%s/audio/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("model")) {
                        String path = mElementCharacters.toString();
                        path = clearnMediaPath(path);
                        _response.setModel(String.format("%s/audio/%s", mCurrentLessonPath, path));
                    } else if (_currentElement.equals("prototype")) {

                        // A prototype that fails the character check is logged with the store
                        // course title, the 1-based lesson number, the section count and the last
                        // section title, and then its text is still stored unchanged.
                        final Matcher m = mPrototype.matcher(mElementCharacters.toString());
                        if (!m.matches()) {
                            LogUtil.err(mStoreCourse.getTitle() + ":" + (mCurrentLesson.getIndex() + 1)
                                    + ":" + mCurrentLesson.getSections().size() + ":"
                                    + mCurrentLesson.getSections().get(mCurrentLesson.getSections().size() - 1).getTitle());
                            LogUtil.err(mElementCharacters.toString());
                        }

                        _response.setPrototype(mElementCharacters.toString());
                        if (_response.getType() == 0) {
                            String originBlankString = _response.getPrototype();
                            _response.setPrototype(originBlankString.replaceAll(" ", "\n"));
                        }
                    } else if (_currentElement.equals("type")) {
                        String type = mElementCharacters.toString();
                        // When StringUtil.valid rejects the type text, type 2 is used; otherwise
                        // the text is parsed as an integer.
                        _response.setType(StringUtil.valid(type) ? Integer.valueOf(type) : 2);
                        if (_response.getPrototype() != null && !"".equals(_response.getPrototype())) {
                            if (_response.getType() == 0) {
                                String originBlankString = _response.getPrototype();
                                _response.setPrototype(originBlankString.replaceAll(" ", "\n"));
                            }
                        }
                    }
                }
            }
        }

        // Always pops, keeping the stack in step with the document. Glossary tags in content files
        // returned earlier, because they were never pushed.
        mElementArray.remove(mElementArray.size() - 1);
    }

    /**
     * Recoverable parser errors are ignored, so parsing goes on. Fatal errors are not overridden
     * and still end the parse.
     */
    public void error(SAXParseException aSeverity) throws SAXException {

    }

    /**
     * Removes tabs and newlines from both ends, repeating until neither end starts or ends with
     * one. It then replaces each line break followed by spaces or tabs with a single newline. For
     * example, "\n\t\tHello\n  World\n" becomes "Hello\nWorld". Spaces and carriage returns at the
     * ends are left for the callers' trim.
     */
    private String cleanTranscriptCharacters(String aCharacters) {

        StringBuffer _buffer = new StringBuffer(aCharacters);

        String _string = _buffer.toString();

        // The outer loop is needed because removing one kind of character can expose the other.
        // For example, "\t\n" at the end loses the newline only after the tab check has already
        // run.
        while (_string.endsWith("\n") || _string.endsWith("\t")
                || _string.startsWith("\n") || _string.startsWith("\t")) {

            while (_string.endsWith("\t")) {
                _buffer.deleteCharAt(_buffer.length() - 1);
                _string = _buffer.toString();
            }

            while (_string.endsWith("\n")) {
                _buffer.deleteCharAt(_buffer.length() - 1);
                _string = _buffer.toString();
            }

            while (_string.startsWith("\t")) {
                _buffer.deleteCharAt(0);
                _string = _buffer.toString();
            }

            while (_string.startsWith("\n")) {
                _buffer.deleteCharAt(0);
                _string = _buffer.toString();
            }
        }

        return _string.replaceAll("([\n|\r])([ |\t]+)", "\n");
    }

    private void errorLog(Exception aException) {
    }

    /**
     * Replaces all of a lesson's sections with one placeholder section. It holds a fixed error
     * title and a single empty text item, so a lesson whose file failed still displays.
     */
    private void filleWrongLesson(Lesson lesson) {
        LessonSection lessonSection = new LessonSection();
        lessonSection.setTitle("解析错误");
        lessonSection.setIndex(0);

        LessonPlainTextItem item = new LessonPlainTextItem();
        item.setText("");
        ArrayList<LessonSectionItem> items = new ArrayList<LessonSectionItem>();
        items.add(item);
        lessonSection.setItems(items);
        ArrayList<LessonSection> sections = new ArrayList<LessonSection>();
        sections.add(lessonSection);
        lesson.setSections(sections);
    }

    /**
     * Replaces the glossary list with a single entry whose name and content are a fixed error
     * label.
     */
    private void filleWrongGlossaries(Course course) {
        Glossary glossary = new Glossary();
        glossary.setName("解析错误");
        glossary.setContent("解析错误");
        ArrayList<Glossary> glossaries = new ArrayList<Glossary>();
        glossaries.add(glossary);
        course.setGlossaries(glossaries);
    }

    /**
     * Drops everything up to and including the first "video\" in the text; if there is none, it
     * does the same for "image\". For example, "media\video\clip.mp4" becomes "clip.mp4" and
     * "image\a.png" becomes "a.png". Text containing neither is returned unchanged.
     */
    private String clearnMediaPath(String origin) {
        String result = origin;
        String head = "video\\";
        int index = origin.indexOf(head);
        if (index != -1) {
            int begin = index + head.length();
            int end = result.length();
            result = result.substring(begin, end);
        } else {
            head = "image\\";
            index = origin.indexOf(head);
            if (index != -1) {
                int begin = index + head.length();
                int end = result.length();
                result = result.substring(begin, end);
            }
        }
        return result;
    }

    /**
     * Runs the four steps in order: menu, glossary, test, then one content file per lesson. The
     * menu must come first, because it creates the lessons that the content step fills. It always
     * returns the Course, possibly partly filled when a step fails.
     */
    public Course parseCourse(StoreCourse aStoreCourse) {

        try {
            mStoreCourse = aStoreCourse;
            mCourse = new Course();

            mCourse.setId(mStoreCourse.getId());
            mCourse.setIndex(mStoreCourse.getIndex());
            SAXParserFactory _factory = SAXParserFactory.newInstance();
            // Course files come from downloaded packages; external entities are not resolved.
            try {
                _factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                _factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception exception) {
                errorLog(exception);
            }
            // The same parser and handler are reused for every file. The element stack and step
            // are reset before each parse.
            SAXParser _parser = _factory.newSAXParser();

            // The extract path is the unpacked course folder that all file names below are joined
            // to.
            String _cursePath = aStoreCourse.getExtract();

            String _menuPath = String.format("%s/menu.xml", _cursePath);
            if (mElementArray == null) {
                mElementArray = new ArrayList<String>();
            } else {
                mElementArray.clear();
            }

            mParseStep = COURSE_PARSER_TYPE_MENU;

            File _menu = new File(_menuPath);
            // Menu errors are not caught here. A missing or malformed menu.xml goes to the outer
            // handlers, so the course comes back with only its id and index.
            FileInputStream _menuStream = new FileInputStream(_menu);

            _parser.parse(_menuStream, this);
            try {
                _menuStream.close();
            } catch (IOException exception) {
                errorLog(exception);
                log(exception.getMessage(), mStoreCourse.getId(), "");
            }

            // The cover path is always set, whether or not the file exists.
            mCourse.setCover(String.format("%s/android_cover_hd.png", _cursePath));

            mElementArray.clear();
            mParseStep = COURSE_PARSER_TYPE_GLOSSARY;

            String _glossaryPath = String.format("%s/glossary.xml", _cursePath);
            File _glossary = new File(_glossaryPath);
            FileInputStream _glossaryStream = null;

            // If the glossary cannot be read or parsed, it is replaced with the placeholder entry
            // and the remaining steps still run.
            try {
                _glossaryStream = new FileInputStream(_glossary);
                _parser.parse(_glossaryStream, this);
            } catch (SAXException exception) {
                errorLog(exception);
                filleWrongGlossaries(mCourse);
                log(exception.getMessage(), mStoreCourse.getId(), "");
            } catch (IOException exception) {
                errorLog(exception);
                filleWrongGlossaries(mCourse);
                log(exception.getMessage(), mStoreCourse.getId(), "");
            } finally {
                try {
                    if (_glossaryStream != null) {
                        _glossaryStream.close();
                    }
                } catch (IOException exception) {
                    errorLog(exception);
                    log(exception.getMessage(), mStoreCourse.getId(), "");
                }
            }

            mElementArray.clear();
            mParseStep = COURSE_PARSER_TYPE_TEST;

            String _testPath = String.format("%s/test.xml", _cursePath);
            File _test = new File(_testPath);
            // test.xml is optional. Its media is resolved against the course folder, because the
            // test has no lesson folder.
            if (_test.exists()) {
                mCurrentLessonPath = _cursePath;
                FileInputStream _testStream = new FileInputStream(_test);
                _parser.parse(_testStream, this);
                try {
                    _testStream.close();
                } catch (IOException exception) {
                    errorLog(exception);
                    log(exception.getMessage(), mStoreCourse.getId(), "");
                }
            }

            ArrayList<Lesson> _lessons = mCourse.getLessons();
            // Lesson i of the menu, counted from 1, reads its content from a zero-padded folder.
            // For example, lesson 1 reads lesson-01/content.xml and lesson 12 reads
            // lesson-12/content.xml.
            for (int i = 1; i <= _lessons.size(); i++) {
                mElementArray.clear();
                mParseStep = COURSE_PARSER_TYPE_CONTENT;
                mCurrentLesson = _lessons.get(i - 1);
                // Cleared so that an unclosed glossary tag in an earlier lesson cannot send this
                // lesson's text to the glossary buffer.
                mGlossaryElement = false;

                mCurrentLessonPath = String.format("%s/lesson-%02d", _cursePath, i);
                String _contentPath = String.format("%s/content.xml", mCurrentLessonPath);
                File _content = new File(_contentPath);
                // This stream is opened before the inner try. A missing content.xml therefore
                // reaches the outer IOException handler, and the lessons after it are not parsed.
                FileInputStream _contentStream = new FileInputStream(_content);

                try {

                    _parser.parse(_contentStream, this);
                } catch (SAXException exception) {
                    errorLog(exception);
                    filleWrongLesson(mCurrentLesson);
                    log(exception.getMessage(), mStoreCourse.getId(), mCurrentLesson.getId());
                } catch (IOException exception) {
                    errorLog(exception);
                    filleWrongLesson(mCurrentLesson);
                    log(exception.getMessage(), mStoreCourse.getId(), mCurrentLesson.getId());
                } catch (Exception exception) {
                    errorLog(exception);
                } finally {
                    try {
                        _contentStream.close();
                    } catch (IOException exception) {
                        errorLog(exception);
                    }
                }
            }

            // Reached only when every step finished without an exception reaching the outer
            // handlers.
            mCourse.setPercentage(0);
        } catch (ParserConfigurationException exception) {
            errorLog(exception);
        } catch (SAXException exception) {
            errorLog(exception);
        } catch (IOException exception) {
            errorLog(exception);
        }

        return mCourse;
    }

    private void log(String exceptionMsg, String courseID, String lessonID) {
    }

    public static void main(String[] strings) {
        System.out.print("test");
    }
}
