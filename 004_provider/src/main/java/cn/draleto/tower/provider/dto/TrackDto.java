/*
 * Holds one track record's five fields, with accessors, equality, constructors and a builder
 * generated by Lombok.
 */
package cn.draleto.tower.provider.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class TrackDto {
  private String vendor;
  private String uidVen;
  private String uid;
  private Integer link;
  private String qiniuKey;
}
