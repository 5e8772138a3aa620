package com.selvara.essencemotards.gasprice.utils;

import com.selvara.essencemotards.R;

import java.util.HashMap;

/**
 * Helper class used to get the proper drawable resource according to the brand.
 */
public final class BrandResource {
	/**
	 * Cache containing various default resources ID according to the shop brand's name.
	 */
	private static final HashMap<String, Integer> BRAND_RESOURCES = new HashMap<String, Integer>();
	static {
		// Keys are matched exactly, case and accents included ("CORA", "Système U"); a name
		// spelled any other way gets the default icon.
		BRAND_RESOURCES.put("8a8",R.drawable.icn_8a8);
		BRAND_RESOURCES.put("Agip",R.drawable.icn_agip);
		BRAND_RESOURCES.put("Atac",R.drawable.icn_atac);
		BRAND_RESOURCES.put("Auchan",R.drawable.icn_auchan);
		BRAND_RESOURCES.put("Avia",R.drawable.icn_avia);
		BRAND_RESOURCES.put("BP",R.drawable.icn_bp);
		BRAND_RESOURCES.put("Carrefour",R.drawable.icn_carrefour);
		BRAND_RESOURCES.put("Casino",R.drawable.icn_casino);
		BRAND_RESOURCES.put("Champion",R.drawable.icn_champion);
		BRAND_RESOURCES.put("Colruyt",R.drawable.icn_colruyt);
		BRAND_RESOURCES.put("Coop",R.drawable.icn_coop);
		BRAND_RESOURCES.put("CORA",R.drawable.icn_cora);
		BRAND_RESOURCES.put("Dyneff",R.drawable.icn_dyneff);
		BRAND_RESOURCES.put("Ecomarché",R.drawable.icn_ecomarche);
		BRAND_RESOURCES.put("Elan",R.drawable.icn_elan);
		BRAND_RESOURCES.put("Elf",R.drawable.icn_elf);
		BRAND_RESOURCES.put("Esso",R.drawable.icn_esso);
		BRAND_RESOURCES.put("Intermarché",R.drawable.icn_intermarche);
		BRAND_RESOURCES.put("Leaderprice",R.drawable.icn_leaderprice);
		BRAND_RESOURCES.put("Leclerc",R.drawable.icn_leclerc);
		BRAND_RESOURCES.put("Match",R.drawable.icn_match);
		BRAND_RESOURCES.put("Maximarché",R.drawable.icn_maximarche);
		BRAND_RESOURCES.put("Netto",R.drawable.icn_netto);
		BRAND_RESOURCES.put("Shell",R.drawable.icn_shell);
		BRAND_RESOURCES.put("Shopi",R.drawable.icn_shopi);
		BRAND_RESOURCES.put("Simplymarket", R.drawable.icn_simplymarket);
		BRAND_RESOURCES.put("Spar",R.drawable.icn_spar);
		BRAND_RESOURCES.put("Système U",R.drawable.icn_systeme_u);
		BRAND_RESOURCES.put("Total",R.drawable.icn_total);
	}
	/**
	 * Get the correct drawable identifier according to the brand's name.
	 * @param brand The brand's name to get the resource for.
	 * @return The ID of the resource corresponding to the brand.
	 */
	public static final int getResourceId(final String brand) {
		// HashMap accepts a null key, so a null brand just misses like an unknown one and yields
		// icn_default. The map is filled once in the static block and only read afterwards.
		final Integer value = BrandResource.BRAND_RESOURCES.get(brand);
		return (value == null) ? R.drawable.icn_default : value.intValue();
	}
}
