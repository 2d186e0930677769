/*
 * Stand-in for the outside validation framework (package dec) that loads the plug-in; no registry
 * serves it. It parses the XML with SAX against the tag table and the precedence table, calls the
 * plug-in's hooks and keeps the error list.
 */
package dec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DECValidatorRoot extends DefaultHandler {

	public Info _info = new Info();
	public boolean _writeDB;
	public int _option, _extractValuesFlag;
	// anul si luna primite de parseDocument
	protected int _an, _luna;

	private DECTag[] _taguri;
	private long[] _tabelPrecedenta;
	private String _namespace, _xmlFile;
	private boolean _deleteXMLFile;
	private final List<String> _erori = new ArrayList<String>();
	private int _nrErori, _ultimEveniment;
	private int[] _nrTaguri;
	private Attributes _atribute;

	private static class Oprire extends SAXException {
	}

	protected void init(DECTag[] taguri, long[] tabelPrecedenta, String namespace) {
		_taguri = taguri;
		_tabelPrecedenta = tabelPrecedenta;
		_namespace = namespace == null ? "" : namespace;
	}

	// Each entry of the precedence table allows one event right after another: startX(a, b) is
	// the start of a after the start (or end, by the second word) of b; start(a) is the root.
	public static long start(int id) {
		return pereche(0, 2 * id + 1);
	}

	public static long startStart(int id, int precedent) {
		return pereche(2 * precedent + 1, 2 * id + 1);
	}

	public static long startEnd(int id, int precedent) {
		return pereche(2 * precedent + 2, 2 * id + 1);
	}

	public static long endStart(int id, int precedent) {
		return pereche(2 * precedent + 1, 2 * id + 2);
	}

	public static long endEnd(int id, int precedent) {
		return pereche(2 * precedent + 2, 2 * id + 2);
	}

	private static long pereche(int precedent, int curent) {
		return (long) precedent << 32 | curent;
	}

	public abstract void initializareDocument();

	public abstract void finalizareDocument(Info info);

	public abstract int validareStartTag(int currentStart);

	public abstract int validareEndTag(int currentEnd);

	protected DECDbAccessRoot getDbAccess() {
		return null;
	}

	protected void endDeclaratie(int val) {
	}

	public int parseDocument(String decName, String xmlFile, String errFile, int an, int luna, String tipPerioada) {
		_erori.clear();
		_nrErori = 0;
		_info._values.clear();
		_an = an;
		_luna = luna;
		_xmlFile = xmlFile;
		_deleteXMLFile = false;
		_ultimEveniment = 0;
		_nrTaguri = new int[_taguri.length];
		DECDbAccessRoot db = null;
		int ret = 0;
		try {
			if (_info._decId != 0)
				db = getDbAccess();
			initializareDocument();
			if (_nrErori == 0) {
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setNamespaceAware(true);
					factory.newSAXParser().parse(new File(getXmlFile()), this);
				} catch (Oprire ex) {
				} catch (SAXParseException ex) {
					addError(1, "XML", "", fillParams("Linia @0@: @1@", new Object[] { ex.getLineNumber(), ex.getMessage() }));
				}
			}
			finalizareDocument(_info);
		} catch (Throwable ex) {
			LogTrace.log(ex.toString(), 2);
			addError(1, "R1", "", ex.toString(), 3);
			ret = -3;
		}
		try {
			Files.write(Path.of(errFile), _erori);
		} catch (IOException ex) {
			LogTrace.log(ex.toString(), 2);
			ret = -3;
		}
		if (_deleteXMLFile)
			new File(getXmlFile()).delete();
		if (db != null)
			endDeclaratie(getErrors());
		return ret == 0 ? getErrors() : ret;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atribute) throws SAXException {
		DECTag tag = eveniment(uri, localName, 1);
		if (++_nrTaguri[tag._id] > tag._max)
			addError(1, "XML", "", fillParams("Tagul @0@ apare de mai mult de @1@ ori", new Object[] { qName, tag._max }));
		_atribute = atribute;
		validareStartTag(tag._id);
		_atribute = null;
		if (_extractValuesFlag == 2)
			throw new Oprire();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		validareEndTag(eveniment(uri, localName, 2)._id);
	}

	@Override
	public void endDocument() {
		for (DECTag tag : _taguri)
			if (_nrTaguri[tag._id] < tag._min)
				addError(1, "XML", "", fillParams("Tagul @0@ lipseste", new Object[] { tag._nume }));
	}

	private DECTag eveniment(String uri, String localName, int tip) throws SAXException {
		for (DECTag tag : _taguri) {
			if (tag._nume.equals(localName) && _namespace.equals(uri)) {
				long pereche = pereche(_ultimEveniment, 2 * tag._id + tip);
				if (_tabelPrecedenta != null && LongStream.of(_tabelPrecedenta).noneMatch(p -> p == pereche)) {
					addError(1, "XML", "", fillParams("Tagul @0@ nu poate fi in aceasta pozitie", new Object[] { localName }));
					throw new Oprire();
				}
				_ultimEveniment = 2 * tag._id + tip;
				return tag;
			}
		}
		addError(1, "XML", "", fillParams("Tag necunoscut: {@0@}@1@", new Object[] { uri, localName }));
		throw new Oprire();
	}

	// the attribute of the tag whose start is being validated, null when absent
	public String getAttribute(String nume) {
		return _atribute == null ? null : _atribute.getValue(nume);
	}

	// level 0 is a warning, above 0 an error
	public void addError(int tip, String cod, String tag, String mesaj, int level) {
		_erori.add((level > 0 ? "E " : "W ") + cod + ": " + mesaj);
		if (level > 0)
			_nrErori++;
	}

	public void addError(int tip, String cod, String tag, String mesaj) {
		addError(tip, cod, tag, mesaj, 1);
	}

	public int getErrors() {
		return _nrErori;
	}

	// adds the errors and warnings that a subordinate document wrote to its error file
	public void completareEroriDocSubordonate(String errFile, int ret, boolean flag) {
		try {
			for (String linie : Files.readAllLines(Path.of(errFile))) {
				_erori.add(linie);
				if (linie.startsWith("E "))
					_nrErori++;
			}
		} catch (IOException ex) {
			LogTrace.log(ex.toString(), 2);
		}
	}

	public static String fillParams(String text, Object[] params) {
		for (int i = 0; i < params.length; i++)
			text = text.replace("@" + i + "@", String.valueOf(params[i]));
		return text;
	}

	public static String adjustString(String s) {
		return s == null ? "" : s.trim();
	}

	public String getXmlFile() {
		return _xmlFile;
	}

	public void setXmlFile(String xmlFile) {
		_xmlFile = xmlFile;
	}

	public void setDeleteXMLFile(boolean deleteXMLFile) {
		_deleteXMLFile = deleteXMLFile;
	}

	public Info getInfo() {
		return _info;
	}
}
