<!-- J2EE 1.3 application.xml, in the plainest form the portlet packaging tool needs:
     the root element and the elements that ApplicationXMLReader walks.
     Written for this project; not the published DTD. -->
<!ELEMENT application ANY>
<!ELEMENT module ANY>
<!ELEMENT web ANY>
<!ELEMENT web-uri (#PCDATA)>
<!ELEMENT context-root (#PCDATA)>
