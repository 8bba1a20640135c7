/*
 * The Spring Data JPA repository for Contract with Long ids. The controller and tests use only the
 * methods it inherits.
 */
package com.example.trailstarter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ContractRepository extends JpaRepository<Contract, Long> {
}
