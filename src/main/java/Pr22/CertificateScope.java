/*
 * Enumerates certificate scopes, each tied to a fixed integer id.
 */
package Pr22;

enum CertificateScope {
	Global	(0),
	DocumentReader	(1),
	CardReader	(2),
	Card		(3);
	
	/**
	 * Set per constant, so reordering constants leaves ids unchanged.
	 */
	final int id;
	private CertificateScope (int id) {
		this.id = id;
	}
}
