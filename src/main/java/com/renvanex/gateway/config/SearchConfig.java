/*
 * Supplies the ranking strategy bean as a BM25F scorer built from Bm25fParams defaults, so beans
 * that inject RankingStrategy receive this scorer.
 */
package com.renvanex.gateway.config;

import com.renvanex.gateway.search.Bm25fParams;
import com.renvanex.gateway.search.Bm25fScorer;
import com.renvanex.gateway.search.RankingStrategy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SearchConfig {

  @Bean
  public RankingStrategy rankingStrategy() {
    return new Bm25fScorer(Bm25fParams.defaults());
  }
}
