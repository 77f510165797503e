/*
 * Holds compiled XSL Templates for a page. They are either built from template text by setXSL or
 * handed in ready-made by setStype. setXSL sets the source's system ID to the configured XSL root
 * plus the language directory, so relative includes and imports in the stylesheet resolve under
 * that language's folder.
 */
package tcc.webfw.page;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import tcc.utils.property.PropertyManager;

public class XSLPage extends Page {
    private Templates style = null;

    private static String _uri = null;

    static {
        _uri = PropertyManager.getString("XSL_TEMPLATE_ROOT", null);
        // A trailing separator is added so that the language directory can be appended directly.
        if (!_uri.endsWith(File.separator))
            _uri += File.separator;
    }

    public void setXSL(String xslTemplate, PagePref pagePref) throws Exception {
        ByteArrayInputStream baisXSL = new ByteArrayInputStream(xslTemplate
                .getBytes());
        Source xslSource = new StreamSource(baisXSL);

        String languageDir = pagePref.getLanguageDir();

        xslSource.setSystemId(_uri + languageDir + File.separator);

        TransformerFactory tFactory = TransformerFactory.newInstance();

        style = tFactory.newTemplates(xslSource);
    }

    public Templates getStyle() {
        return style;
    }

    public void setStype(Templates value) {
        this.style = value;
    }

}
