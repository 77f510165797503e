<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" omit-xml-declaration="yes"/>
<xsl:template match="/propertyList">
<table border="1">
<tr><th>Key</th><th>Value</th><th></th></tr>
<xsl:for-each select="property">
<tr>
<td><xsl:value-of select="@key"/></td>
<td><xsl:value-of select="@value"/></td>
<td><a href="/PropertyServlet?cmd=edit&amp;key={@encodedKey}&amp;value={@encodedValue}">edit</a></td>
</tr>
</xsl:for-each>
</table>
</xsl:template>
</xsl:stylesheet>
