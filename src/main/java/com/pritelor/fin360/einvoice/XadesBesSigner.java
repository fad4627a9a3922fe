package com.pritelor.fin360.einvoice;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Firma XAdES-BES enveloped (RSA-SHA1, como pide el SRI) sobre el nodo id="comprobante", solo con
 * javax.xml.crypto del JDK.
 */
public final class XadesBesSigner {
    private static final String DS = XMLSignature.XMLNS;
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    // The JDK refuses SHA-1 under secure validation; the SRI still requires it.
    private static final String SECURE_VALIDATION = "org.jcp.xml.dsig.secureValidation";

    private XadesBesSigner() {}

    public static String sign(String unsignedXml, Path p12, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            store.load(in, password);
        }
        // The first key whose certificate allows signing (digitalSignature or nonRepudiation)
        // wins; without one, the first key entry.
        String alias = null;
        for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
            String candidate = aliases.nextElement();
            if (!store.isKeyEntry(candidate)) continue;
            if (alias == null) alias = candidate;
            boolean[] usage = ((X509Certificate) store.getCertificate(candidate)).getKeyUsage();
            if (usage != null && (usage[0] || usage[1])) { alias = candidate; break; }
        }
        if (alias == null) throw new IllegalArgumentException("El certificado no contiene clave privada.");
        PrivateKey key = (PrivateKey) store.getKey(alias, password);
        X509Certificate cert = (X509Certificate) store.getCertificate(alias);

        Document doc = parse(unsignedXml);
        Element root = doc.getDocumentElement();
        String suffix = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000));
        String signatureId = "Signature" + suffix;
        String signedPropsId = signatureId + "-SignedProperties" + suffix;
        String keyInfoId = "Certificate" + suffix;
        String comprobanteRefId = "Reference-ID-" + suffix;

        // XAdES qualifying properties, placed inside ds:Object.
        Element qualifying = doc.createElementNS(XADES, "etsi:QualifyingProperties");
        qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:etsi", XADES);
        qualifying.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", DS);
        qualifying.setAttribute("Target", "#" + signatureId);
        Element signedProps = child(qualifying, XADES, "etsi:SignedProperties", null);
        signedProps.setAttribute("Id", signedPropsId);
        Element signatureProps = child(signedProps, XADES, "etsi:SignedSignatureProperties", null);
        child(signatureProps, XADES, "etsi:SigningTime", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        Element certElement = child(child(signatureProps, XADES, "etsi:SigningCertificate", null), XADES, "etsi:Cert", null);
        Element certDigest = child(certElement, XADES, "etsi:CertDigest", null);
        child(certDigest, DS, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA1);
        child(certDigest, DS, "ds:DigestValue", Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())));
        Element issuerSerial = child(certElement, XADES, "etsi:IssuerSerial", null);
        child(issuerSerial, DS, "ds:X509IssuerName", cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
        child(issuerSerial, DS, "ds:X509SerialNumber", cert.getSerialNumber().toString());
        Element format = child(child(signedProps, XADES, "etsi:SignedDataObjectProperties", null),
                XADES, "etsi:DataObjectFormat", null);
        format.setAttribute("ObjectReference", "#" + comprobanteRefId);
        child(format, XADES, "etsi:Description", "contenido comprobante");
        child(format, XADES, "etsi:MimeType", "text/xml");

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha1 = factory.newDigestMethod(DigestMethod.SHA1, null);
        List<Reference> references = List.of(
                factory.newReference("#" + signedPropsId, sha1, null,
                        "http://uri.etsi.org/01903#SignedProperties", "SignedPropertiesID" + suffix),
                factory.newReference("#" + keyInfoId, sha1),
                factory.newReference("#comprobante", sha1,
                        List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                        null, comprobanteRefId));
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA1, null), references,
                signatureId + "-SignedInfo" + suffix);
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(List.of(
                keyInfoFactory.newX509Data(List.of(cert)),
                keyInfoFactory.newKeyValue(cert.getPublicKey())), keyInfoId);
        XMLObject object = factory.newXMLObject(List.of(new DOMStructure(qualifying)),
                signatureId + "-Object" + suffix, null, null);
        XMLSignature signature = factory.newXMLSignature(signedInfo, keyInfo, List.of(object),
                signatureId, "SignatureValue" + suffix);

        DOMSignContext context = new DOMSignContext(key, root);
        context.setDefaultNamespacePrefix("ds");
        context.setIdAttributeNS(root, null, "id");
        context.setIdAttributeNS(signedProps, null, "Id");
        signature.sign(context);
        return serialize(doc);
    }

    /** Same check as verify: every reference and the signature value, with the KeyInfo certificate. */
    public static boolean verifySignature(String signedXml) {
        return verify(signedXml);
    }

    public static boolean verify(String signedXml) {
        try {
            Document doc = parse(signedXml);
            NodeList signatures = doc.getElementsByTagNameNS(DS, "Signature");
            if (signatures.getLength() == 0) return false;
            DOMValidateContext context = new DOMValidateContext(new KeyInfoCertificateSelector(), signatures.item(0));
            context.setProperty(SECURE_VALIDATION, Boolean.FALSE);
            Element root = doc.getDocumentElement();
            if (root.hasAttribute("id")) context.setIdAttributeNS(root, null, "id");
            NodeList all = doc.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if (element.hasAttribute("Id")) context.setIdAttributeNS(element, null, "Id");
            }
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            return signature.validate(context);
        } catch (Exception e) {
            return false;
        }
    }

    private static Element child(Element parent, String namespace, String name, String text) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String serialize(Document doc) throws Exception {
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        doc.setXmlStandalone(true);
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** Takes the public key of the first X509 certificate in KeyInfo. */
    static final class KeyInfoCertificateSelector extends KeySelector {
        private KeyInfoCertificateSelector() {}

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                                        XMLCryptoContext context) throws KeySelectorException {
            if (keyInfo != null) {
                for (Object item : keyInfo.getContent()) {
                    if (!(item instanceof X509Data data)) continue;
                    for (Object content : data.getContent()) {
                        if (content instanceof X509Certificate cert) return cert::getPublicKey;
                    }
                }
            }
            throw new KeySelectorException("KeyInfo sin certificado X509.");
        }
    }
}
