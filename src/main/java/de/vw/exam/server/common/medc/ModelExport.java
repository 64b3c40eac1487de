/*
 * JAXB root type of a model export, holding one configuration and the model domains, each bound
 * from the element names shown in the layout above.
 */
package de.vw.exam.server.common.medc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The content of the ModelDomain.xml entry of a model export: the exported model configuration and
 * the model domains it uses.
 *
 * <pre>
 * &lt;modelExport&gt;
 *   &lt;config id=".." name=".." group=".." cannotBeImported=".."&gt;
 *     &lt;description&gt;..&lt;/description&gt; &lt;properties&gt;..&lt;/properties&gt;
 *     &lt;domain packageId=".." baseline=".."/&gt;...  &lt;parent id=".." ...&gt;...&lt;/parent&gt;...
 *   &lt;/config&gt;
 *   &lt;domain packageId=".." parentHierarchy="1.2.3" type="LIBRARY|TEST_LOGIC"&gt;
 *     &lt;baseline id=".." name=".." creationDate=".." author=".."&gt;
 *       &lt;description&gt;..&lt;/description&gt; &lt;properties&gt;..&lt;/properties&gt;
 *     &lt;/baseline&gt;
 *     &lt;ref packageId=".."/&gt;...
 *   &lt;/domain&gt;...
 * &lt;/modelExport&gt;
 * </pre>
 */
@XmlRootElement(name = "modelExport")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelExport {

    /**
     * Marked required. It is the entry point to the configuration and, through its nested parents,
     * to every base configuration.
     */
    @XmlElement(name = "config", required = true)
    private ModelConfiguration config;

    @XmlElement(name = "domain")
    private List<ModelDomain> domains;

    public ModelConfiguration getConfig() {
        return this.config;
    }

    /**
     * An export without domain elements yields an empty, changeable list rather than null, created
     * on first access.
     */
    public List<ModelDomain> getDomains() {
        if (this.domains == null) {
            this.domains = new ArrayList<>();
        }
        return this.domains;
    }
}
