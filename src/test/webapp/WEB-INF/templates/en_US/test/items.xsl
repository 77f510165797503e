<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="xml" omit-xml-declaration="yes"/>
<xsl:template match="/items"><list><xsl:for-each select="item"><entry><xsl:value-of select="."/></entry></xsl:for-each></list></xsl:template>
</xsl:stylesheet>
