/*
 * REST create, update and delete for Contract on top of ContractRepository. None of these methods
 * makes a trail call; the tests expect one event for each committed save or delete.
 */
package com.example.trailstarter;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/contracts")
public class ContractController {
    private final ContractRepository contractRepository;

    public ContractController(ContractRepository contractRepository) {
        this.contractRepository = contractRepository;
    }

    @PostMapping
    public Contract create(@RequestBody Contract contract) {
        // Clearing the id means a client-sent id cannot turn the POST into an update of an
        // existing row. save then inserts the entity with a generated id.
        contract.setId(null);
        return contractRepository.save(contract);
    }

    @PutMapping("/{id}")
    public Contract update(@PathVariable("id") Long id, @RequestBody Contract changes) {
        // A missing id throws NoSuchElementException from orElseThrow.
        Contract contract = contractRepository.findById(id).orElseThrow();
        // The fields are copied onto the loaded entity, so the change check compares against the
        // stored values. The tests expect a PUT that changes nothing to send no event.
        contract.setName(changes.getName());
        contract.setStatus(changes.getStatus());
        contract.setCustomerId(changes.getCustomerId());
        return contractRepository.save(contract);
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable("id") Long id) {
        contractRepository.deleteById(id);
    }
}
