/*
 * JAXP helpers that parse a reader or file into a Document, create an empty Document, or serialize
 * one to a writer. Each call makes a fresh builder or transformer from the default factories.
 */
package tcc.utils.xml.dom;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads and writes DOM documents through JAXP.
 */
public class DOMUtil {
	/**
	 * A new builder per call, since builders are not thread-safe; factory defaults mean no
	 * namespace awareness and no validation.
	 */
	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document reader2Doc(Reader reader) throws Exception {
		// The reader supplies characters, so an encoding named in the XML prolog does not change
		// decoding.
		return newBuilder().parse(new InputSource(reader));
	}

	public static Document file2Doc(File file) throws Exception {
		return newBuilder().parse(file);
	}

	public static Document createDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			// Configuration failure becomes unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static void writeDoc(Document doc, Writer writer, Properties outputProperties) throws Exception {
		// An identity transformer copies the tree unchanged; output properties such as indent or
		// encoding shape the text.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		if (outputProperties != null)
			transformer.setOutputProperties(outputProperties);
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		// Flushed but not closed; the caller still owns the writer.
		writer.flush();
	}
}
