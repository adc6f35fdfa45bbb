/*
 * Streams records as FMPXMLRESULT XML through a SAX TransformerHandler that writes UTF-8 to the
 * given stream. The constructor writes the error code, product, database and field metadata and
 * opens RESULTSET. Each addRow writes one ROW, and close ends the open elements and the document
 * and then closes the stream. Calls must therefore go constructor, addRow any number of times,
 * then close once. The private start, end, empty and text methods are the only writers of SAX
 * events, and they keep each element balanced.
 */
package com.nortetix.database;

import com.nortetix.fmkit.types.FMTimestamp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes records in the host's XML import grammar, FMPXMLRESULT, one ROW per addRow call.
 */
public class FMPXMLExport2 {
	private static final String NAMESPACE = "http://www.filemaker.com/fmpxmlresult";
	private final OutputStream out;
	private final TransformerHandler handler;

	/**
	 * Writes the header and the field definitions, and opens the result set.
	 */
	public FMPXMLExport2(OutputStream out, FieldElement[] fields, Integer recordCount)
			throws TransformerConfigurationException, SAXException {
		this.out = out;
		handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startPrefixMapping("", NAMESPACE);
		start("FMPXMLRESULT");
		start("ERRORCODE");
		text("0");
		end("ERRORCODE");
		empty("PRODUCT", "NAME", "com.nortetix", "VERSION", "1.0", "BUILD", "");
		// recordCount goes through String.valueOf into RECORDS here and into FOUND below, so null
		// is written as the text "null". The date and time formats declared here are the ones
		// FMTimestamp uses for Date values in addRow.
		empty("DATABASE", "NAME", "", "LAYOUT", "", "RECORDS", String.valueOf(recordCount),
				"DATEFORMAT", FMTimestamp.DATE_FORMAT, "TIMEFORMAT", FMTimestamp.TIME_FORMAT);
		start("METADATA");
		for (FieldElement field : fields) {
			empty("FIELD", "NAME", field.name, "TYPE", field.type, "EMPTYOK", "YES", "MAXREPEAT", "1");
		}
		end("METADATA");
		start("RESULTSET", "FOUND", String.valueOf(recordCount));
	}

	/** One COL per value, in field order: null is empty, a Date a timestamp, others their text. */
	public void addRow(Object[] values) throws SAXException {
		start("ROW");
		// Columns are matched to the METADATA fields by position, so each row's values must follow
		// the order of the fields given to the constructor.
		for (Object value : values) {
			start("COL");
			start("DATA");
			if (value instanceof Date) {
				text(new FMTimestamp((Date) value).toString());
			} else if (value != null) {
				text(value.toString());
			}
			end("DATA");
			end("COL");
		}
		end("ROW");
	}

	/** Ends the document and closes the stream. */
	public void close() throws SAXException, IOException {
		try {
			end("RESULTSET");
			end("FMPXMLRESULT");
			handler.endPrefixMapping("");
			handler.endDocument();
		} finally {
			// Runs even when ending the document throws, so the stream is closed in either case.
			out.close();
		}
	}

	private void start(String name, String... attributes) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		// attributes holds name and value pairs and must have even length; for example "FOUND",
		// "3" becomes FOUND="3" with no namespace.
		for (int i = 0; i < attributes.length; i += 2) {
			atts.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
		}
		handler.startElement(NAMESPACE, name, name, atts);
	}

	private void end(String name) throws SAXException {
		handler.endElement(NAMESPACE, name, name);
	}

	private void empty(String name, String... attributes) throws SAXException {
		start(name, attributes);
		end(name);
	}

	private void text(String text) throws SAXException {
		handler.characters(text.toCharArray(), 0, text.length());
	}

	/** A field definition: its name and the host's type (TEXT, NUMBER, TIMESTAMP ...). */
	public static class FieldElement {
		final String name;
		final String type;

		public FieldElement(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}
}
