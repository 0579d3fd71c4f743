package com.elvavo.asset.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The manifest.json inside a downloaded asset package: the product it belongs to, its type, the tab
 * icon path, the localized names and the resources (one map of attributes per asset).
 */
public class ElvavoAssetPackageJson implements Serializable {
	private static final long serialVersionUID = 1425978608754666821L;

	private String productId;
	private String type;
	private String icon;
	private Map<String, String> localizedName;
	private List<Map<String, String>> resources;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Map<String, String> getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(Map<String, String> localizedName) {
		this.localizedName = localizedName;
	}

	public List<Map<String, String>> getResources() {
		return resources;
	}

	public void setResources(List<Map<String, String>> resources) {
		this.resources = resources;
	}

	@Override
	public String toString() {
		return "ElvavoAssetPackageJson{" +
				"productId='" + productId + '\'' +
				", type='" + type + '\'' +
				", icon='" + icon + '\'' +
				", localizedName=" + localizedName +
				", resources=" + resources +
				'}';
	}
}
