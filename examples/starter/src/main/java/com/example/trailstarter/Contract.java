/*
 * The JPA entity of the starter example. @Trail names status as the status field and customerId as
 * the left relation, which the tests see as objectStatus and relLeftId in each event.
 */
package com.example.trailstarter;

import com.calnelor.action.trail.core.annotation.Trail;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "contract")
@Trail(statusField = "status", relLeftField = "customerId")
public class Contract {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String status;
    private Long customerId;
}
