<!-- Servlet 2.3 web.xml, in the plainest form the portlet packaging tool needs:
     the root element and the elements that WebXMLManipulator reads or adds.
     Written for this project; not the published DTD. -->
<!ELEMENT web-app ANY>
<!ELEMENT icon ANY>
<!ELEMENT display-name (#PCDATA)>
<!ELEMENT description (#PCDATA)>
<!ELEMENT distributable EMPTY>
<!ELEMENT context-param ANY>
<!ELEMENT param-name (#PCDATA)>
<!ELEMENT param-value (#PCDATA)>
<!ELEMENT filter ANY>
<!ELEMENT filter-name (#PCDATA)>
<!ELEMENT filter-class (#PCDATA)>
<!ELEMENT filter-mapping ANY>
<!ELEMENT url-pattern (#PCDATA)>
<!ELEMENT listener ANY>
<!ELEMENT listener-class (#PCDATA)>
<!ELEMENT servlet ANY>
<!ELEMENT servlet-name (#PCDATA)>
<!ELEMENT servlet-class (#PCDATA)>
<!ELEMENT servlet-mapping ANY>
<!ELEMENT session-config ANY>
<!ELEMENT mime-mapping ANY>
<!ELEMENT welcome-file-list ANY>
<!ELEMENT error-page ANY>
<!ELEMENT taglib ANY>
<!ELEMENT resource-env-ref ANY>
<!ELEMENT resource-ref ANY>
<!ELEMENT security-constraint ANY>
<!ELEMENT login-config ANY>
<!ELEMENT security-role ANY>
<!ELEMENT env-entry ANY>
<!ELEMENT ejb-ref ANY>
<!ELEMENT ejb-local-ref ANY>
